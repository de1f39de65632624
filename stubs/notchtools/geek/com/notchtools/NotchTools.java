// Stand-in for the NotchTools library, which is not served: full screen without the status bar,
// and the navigation bar shown or hidden, on the activity's window.
package notchtools.geek.com.notchtools;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class NotchTools {
    private static final NotchTools FULL_SCREEN_TOOLS = new NotchTools();
    private Activity activity;

    public static NotchTools getFullScreenTools() {
        return FULL_SCREEN_TOOLS;
    }

    public void fullScreenDontUseStatus(Activity activity) {
        this.activity = activity;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public void showNavigation(boolean show) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(show ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }
}
