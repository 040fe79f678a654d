package kr.melbevik.tatpsupervisor;

import android.content.Context;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * The host's part: Android takes Toast.makeText(context, null, ...), which the app's screens use
 * before setting their text, while Robolectric's ShadowToast reads the null text.
 */
@Implements(Toast.class)
public class NullTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        return ShadowToast.makeText(context, text == null ? "" : text, duration);
    }
}
