package rs.vallerel.orionring2.proprietary;

/**
 * BASE64 encoder & decoder
 */
public class Base64 
{	
	/**
	 * Private constructor - no instances
	 */
	private Base64()
	{
		
	}
	
	/**
	 * Method takes string bytes and encodes to BASE64 resulting digest
	 * 
	 * @param arr Byte array - bytes to encode
	 * @return String - BASE64 digest
	 */
	public static final String encode(byte[] arr)
	{
		if (arr == null)
		{
			return null;
		}
		
		// Two zero bytes let the loop read i+1 and i+2 past the input. The output has (n+2)/3*4
		// chars, so 4 bytes give 8.
		byte[] bytes = new byte[arr.length + 2];
		System.arraycopy(arr, 0, bytes, 0, arr.length);
		byte[] base64 = new byte[((bytes.length / 3) * 4)];
		
		for (int i = 0, o = 0; i < arr.length; i += 3, o += 4)
		{
			base64[o] = (byte) (0x3F & (bytes[i] >>> 2));
			// & binds tighter than |, so the shifted bytes are masked to 6 bits. The masks also
			// drop the sign extension of negative bytes.
			base64[o + 1] = (byte) ((0x0F & (bytes[i + 1] >>> 4)) | (bytes[i] << 4) & 0x3F);
			base64[o + 2] = (byte) ((0x03 & (bytes[i + 2] >>> 6)) | (bytes[i + 1] << 2) & 0x3F);
			base64[o + 3] = (byte) (0x3F & bytes[i + 2]);
		}
		
		for (int i = 0; i < base64.length; i++)
		{
			// Maps 0-25 to A-Z, 26-51 to a-z, 52-61 to 0-9, 62 to '+' and 63 to '/'.
			if (base64[i] < 26)
			{
				base64[i] += (byte) 'A';
			}
			else if (base64[i] < 52)
			{
				base64[i] = (byte) (base64[i] + 'a' - 26);
			}
			else if (base64[i] < 62)
			{
				base64[i] = (byte) (base64[i] + '0' - 52);
			}
			else if (base64[i] < 63)
			{
				base64[i] = (byte) '+';
			}
			else
			{
				base64[i] = (byte) '/';
			}
		}
		
		// Chars past index n*4/3 become '='. For 4 bytes, 16/3 = 5, so indexes 6 and 7 are padded.
		// For 3 bytes, nothing is padded.
		for (int i = base64.length - 1; i > arr.length * 4 / 3; i--)
		{
			base64[i] = (byte) '=';
		}
		return new String(base64);
	}

	/**
	 * Method takes string bytes and encodes to BASE64 resulting digest
	 * 
	 * @param string String - string to encode
	 * @return String - BASE64 digest
	 */
	public static final String encode(String string)
	{
		// A null string throws NullPointerException, unlike the byte[] overload. Bytes use the
		// platform default charset.
		return encode(string.getBytes());
	}

	/**
	 * Method takes string bytes and decode it from BASE64 to bytes
	 * 
	 * @param arr String - BASE64 digest
	 * @return Byte array - decoded bytes
	 */
	public static final byte[] decode(String arr)
	{
		if (arr == null)
		{
			return null;
		}
		return decode(arr.getBytes());
	}

	/**
	 * Method takes string bytes and decode it from BASE64 to bytes
	 * 
	 * @param bytes Byte array - bytes to decode
	 * @return Byte array - decoded bytes
	 */
	public static final byte[] decode(byte[] bytes)
	{
		// Input must be non-empty and not all '='. Length is b - k, where b excludes trailing '='
		// and k counts 4-char groups: "QUI=" gives 3 - 1 = 2 bytes.
		int b = bytes.length;
		while (bytes[b - 1] == '=')
		{
			b--;
		}
		
		int k = bytes.length / 4;
		byte[] base64 = new byte[b - k];
		// The caller's array is rewritten in place. '0'+4 = 52, 'a'-71 = 26, 'A'-65 = 0.
		// Characters outside the alphabet stay unchanged.
		for (int i = 0; i < bytes.length; i++)
		{
			if (bytes[i] == '=')
			{
				bytes[i] = 0;
			}
			else if (bytes[i] == '/')
			{
				bytes[i] = 63;
			}
			else if (bytes[i] == '+')
			{
				bytes[i] = 62;
			}
			else if (bytes[i] >= '0'
			    && bytes[i] <= '9')
			{
				bytes[i] = (byte) (bytes[i] + 4);
			}
			else if (bytes[i] >= 'a'
			    && bytes[i] <= 'z')
			{
				bytes[i] = (byte) (bytes[i] - 71);
			}
			else if (bytes[i] >= 'A'
			    && bytes[i] <= 'Z')
			{
				bytes[i] = (byte) (bytes[i] - 65);
			}
		}
		
		int index = 0;
		int i = 0;
		// Decodes whole 3-byte groups, leaving 1 or 2 trailing bytes to the checks below. Input
		// length must be a multiple of 4.
		for (; i < base64.length - 2; i += 3, index += 4)
		{
			base64[i] = (byte) ((0xFF & bytes[index] << 2) | (0x03 & (bytes[index + 1] >>> 4)));
			base64[i + 1] = (byte) ((0xFF & bytes[index + 1] << 4) | (0x0F & (bytes[index + 2] >>> 2)));
			base64[i + 2] = (byte) ((0xFF & bytes[index + 2] << 6) | (0x3F & bytes[index + 3]));
		}
		
		if (i < base64.length)
		{
			// >>> binds tighter than &, so this matches the masked form in the loop.
			base64[i] = (byte) ((0xFF & bytes[index] << 2) | (0x03 & bytes[index + 1] >>> 4));
		}
		i++;
		if (i < base64.length)
		{
			base64[i] = (byte) ((0xFF & bytes[index + 1] << 4) | (0x0F & bytes[index + 2] >>> 2));
		}
		
		return base64;
	}

}
