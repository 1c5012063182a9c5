/*
 * Callback receiving the message model whose status has changed.
 */
package rs.vallerel.orionring2.chat;

import rs.vallerel.orionring2.models.MessageModel;

public  interface MessageStatusListener{
 public  void statusChanged (MessageModel model);
}
