package rs.vallerel.orionring2.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import rs.vallerel.orionring2.R;

/**
 * Assigns every ViewHolder field from the inflated row. Each lookup throws if the id is missing or
 * has the wrong type, so list_chat_item must contain every view of both halves. The quoted field
 * names appear in that exception's message.
 */
public class ChatAdapter$ViewHolder_ViewBinding implements Unbinder {
  private ChatAdapter.ViewHolder target;

  public ChatAdapter$ViewHolder_ViewBinding(ChatAdapter.ViewHolder target, View source) {
    this.target = target;

    target.me_rl_main_holder = Utils.findRequiredViewAsType(source, R.id.me_rl_main_holder, "field 'me_rl_main_holder'", RelativeLayout.class);
    target.me_rl_bubble_holder = Utils.findRequiredViewAsType(source, R.id.me_rl_bubble_holder, "field 'me_rl_bubble_holder'", RelativeLayout.class);
    target.me_rl_content_holder = Utils.findRequiredViewAsType(source, R.id.me_rl_content_holder, "field 'me_rl_content_holder'", RelativeLayout.class);
    target.me_rl_prof_pic_holder = Utils.findRequiredViewAsType(source, R.id.me_rl_prof_pic_holder, "field 'me_rl_prof_pic_holder'", RelativeLayout.class);
    target.me_rl_status_time_holder = Utils.findRequiredViewAsType(source, R.id.me_rl_status_time_holder, "field 'me_rl_status_time_holder'", RelativeLayout.class);
    target.me_rl_status_holder = Utils.findRequiredViewAsType(source, R.id.me_rl_status_holder, "field 'me_rl_status_holder'", RelativeLayout.class);
    target.me_tv_message = Utils.findRequiredViewAsType(source, R.id.me_tv_message, "field 'me_tv_message'", TextView.class);
    target.me_tv_time = Utils.findRequiredViewAsType(source, R.id.me_tv_time, "field 'me_tv_time'", TextView.class);
    target.me_iv_image = Utils.findRequiredViewAsType(source, R.id.me_iv_image, "field 'me_iv_image'", ImageView.class);
    target.me_iv_sticker = Utils.findRequiredViewAsType(source, R.id.me_iv_sticker, "field 'me_iv_sticker'", ImageView.class);
    target.me_iv_map = Utils.findRequiredViewAsType(source, R.id.me_iv_map, "field 'me_iv_map'", ImageView.class);
    target.me_iv_status = Utils.findRequiredViewAsType(source, R.id.me_iv_status, "field 'me_iv_status'", ImageView.class);
    target.me_iv_prof_pic = Utils.findRequiredViewAsType(source, R.id.me_iv_prof_pic, "field 'me_iv_prof_pic'", ImageView.class);
    target.me_pb_pending = Utils.findRequiredViewAsType(source, R.id.me_pb_pending, "field 'me_pb_pending'", ProgressBar.class);
    // The dividers are bound as plain View, so no type check is done for them.
    target.me_vi_message_divider = Utils.findRequiredView(source, R.id.me_vi_message_divider, "field 'me_vi_message_divider'");
    target.fr_rl_main_holder = Utils.findRequiredViewAsType(source, R.id.fr_rl_main_holder, "field 'fr_rl_main_holder'", RelativeLayout.class);
    target.fr_rl_bubble_holder = Utils.findRequiredViewAsType(source, R.id.fr_rl_bubble_holder, "field 'fr_rl_bubble_holder'", RelativeLayout.class);
    target.fr_rl_content_holder = Utils.findRequiredViewAsType(source, R.id.fr_rl_content_holder, "field 'fr_rl_content_holder'", RelativeLayout.class);
    target.fr_rl_prof_pic_holder = Utils.findRequiredViewAsType(source, R.id.fr_rl_prof_pic_holder, "field 'fr_rl_prof_pic_holder'", RelativeLayout.class);
    target.fr_rl_status_holder = Utils.findRequiredViewAsType(source, R.id.fr_rl_status_holder, "field 'fr_rl_status_holder'", RelativeLayout.class);
    target.fr_tv_message = Utils.findRequiredViewAsType(source, R.id.fr_tv_message, "field 'fr_tv_message'", TextView.class);
    target.fr_tv_name_num = Utils.findRequiredViewAsType(source, R.id.fr_tv_name_num, "field 'fr_tv_name_num'", TextView.class);
    target.fr_tv_name_num_secondary = Utils.findRequiredViewAsType(source, R.id.fr_tv_name_num_secondary, "field 'fr_tv_name_num_secondary'", TextView.class);
    target.fr_tv_at = Utils.findRequiredViewAsType(source, R.id.fr_tv_at, "field 'fr_tv_at'", TextView.class);
    target.fr_tv_time = Utils.findRequiredViewAsType(source, R.id.fr_tv_time, "field 'fr_tv_time'", TextView.class);
    target.fr_iv_image = Utils.findRequiredViewAsType(source, R.id.fr_iv_image, "field 'fr_iv_image'", ImageView.class);
    target.fr_iv_sticker = Utils.findRequiredViewAsType(source, R.id.fr_iv_sticker, "field 'fr_iv_sticker'", ImageView.class);
    target.fr_iv_map = Utils.findRequiredViewAsType(source, R.id.fr_iv_map, "field 'fr_iv_map'", ImageView.class);
    target.fr_iv_sms_badge = Utils.findRequiredViewAsType(source, R.id.fr_iv_sms_badge, "field 'fr_iv_sms_badge'", ImageView.class);
    target.fr_iv_prof_pic = Utils.findRequiredViewAsType(source, R.id.fr_iv_prof_pic, "field 'fr_iv_prof_pic'", ImageView.class);
    target.fr_vi_message_divider = Utils.findRequiredView(source, R.id.fr_vi_message_divider, "field 'fr_vi_message_divider'");
  }

  /**
   * Drops every view reference so the holder no longer keeps the row alive. target is cleared
   * before the fields, so a second call throws IllegalStateException instead of repeating the
   * work.
   */
  @Override
  public void unbind() {
    ChatAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.me_rl_main_holder = null;
    target.me_rl_bubble_holder = null;
    target.me_rl_content_holder = null;
    target.me_rl_prof_pic_holder = null;
    target.me_rl_status_time_holder = null;
    target.me_rl_status_holder = null;
    target.me_tv_message = null;
    target.me_tv_time = null;
    target.me_iv_image = null;
    target.me_iv_sticker = null;
    target.me_iv_map = null;
    target.me_iv_status = null;
    target.me_iv_prof_pic = null;
    target.me_pb_pending = null;
    target.me_vi_message_divider = null;
    target.fr_rl_main_holder = null;
    target.fr_rl_bubble_holder = null;
    target.fr_rl_content_holder = null;
    target.fr_rl_prof_pic_holder = null;
    target.fr_rl_status_holder = null;
    target.fr_tv_message = null;
    target.fr_tv_name_num = null;
    target.fr_tv_name_num_secondary = null;
    target.fr_tv_at = null;
    target.fr_tv_time = null;
    target.fr_iv_image = null;
    target.fr_iv_sticker = null;
    target.fr_iv_map = null;
    target.fr_iv_sms_badge = null;
    target.fr_iv_prof_pic = null;
    target.fr_vi_message_divider = null;
  }
}
