/*
 * Integer codec ids, plus two static shortcuts that pass one id to RingManager's
 * enableDisableAudioCodec with true to enable it or false to disable it.
 */
package rs.vallerel.orionring2.proprietary;

import rs.vallerel.orionring2.RingManager;

public class AudioCodec {

	public static final int PCMA = 0;
	public static final int G729 = 1;
	public static final int GSM = 2;
	public static final int SPEEX8 = 3;
	public static final int SPEEX16 = 4;
	public static final int SILK8 = 5;

    public static void enableAudioCodec(int codec){
        RingManager.getInstance().enableDisableAudioCodec(codec, true);
    }

    public static void disableAudioCodec(int codec){
		RingManager.getInstance().enableDisableAudioCodec(codec, false);
    }


}
