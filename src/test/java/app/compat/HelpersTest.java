/*
 * Robolectric tests for the compat helpers. They check that a back callback registered through
 * BackCompat fires from the window dispatcher and stops being the top callback once unregistered.
 * LocaleCompat is checked to copy locales only when they differ, and to read and set them.
 * ClickDispatcher is checked for kinds 0, 1 and 2, which act on a dialog button, a toolbar and a
 * date picker.
 */
package app.compat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.window.OnBackInvokedCallback;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.LocaleListCompat;

import com.almero.xzapp.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void backCallbackRunsUntilUnregistered() {
        // Opts the app into the platform back dispatcher before the activity exists, so the window
        // built next dispatches to registered callbacks.
        org.robolectric.RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // A one-element array lets the lambda change the count, since captured locals must be
        // effectively final.
        int[] runs = {0};
        OnBackInvokedCallback cb = BackCompat.registerBackCallback(BackCompat.getDispatcher(a), () -> runs[0]++);
        android.window.WindowOnBackInvokedDispatcher d = a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        // The top callback is invoked directly instead of sending a key event, so the test needs
        // no input pipeline.
        d.getTopCallback().onBackInvoked();
        assertEquals(1, runs[0]);
        BackCompat.unregisterBackCallback(BackCompat.getDispatcher(a), cb);
        // After unregistering, some other callback may still sit on top, so the check is
        // assertNotSame rather than assertNull.
        assertNotSame(cb, d.getTopCallback());
    }

    @Test
    public void localesCopyOnlyWhenChangedAndRoundTrip() {
        // base and next are compared, and out receives only what changed.
        Configuration base = new Configuration(), next = new Configuration(), out = new Configuration();
        LocaleListCompat list = LocaleListCompat.forLanguageTags("fr-FR,de");
        LocaleCompat.setConfigLocales(base, list);
        LocaleCompat.setConfigLocales(next, list);
        // Equal lists produce no change, so out keeps an empty locale list.
        LocaleCompat.copyLocales(base, next, out);
        assertTrue(out.getLocales().isEmpty());
        LocaleCompat.setConfigLocales(next, LocaleListCompat.forLanguageTags("de"));
        // Once next differs, out receives next's list, "de", not base's.
        LocaleCompat.copyLocales(base, next, out);
        assertEquals("de", out.getLocales().toLanguageTags());
        assertEquals("fr-FR,de", LocaleCompat.getAppLocales(base).toLanguageTags());
        LocaleCompat.setDefaultLocales(list);
        // This changes the process-wide default locale list, not only a Configuration.
        assertEquals("fr-FR,de", android.os.LocaleList.getDefault().toLanguageTags());
    }

    @Test
    public void clickDispatcherKinds() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = new AlertDialog.Builder(a).setMessage("m").create();
        // The dialog is shown first, so the later isShowing check proves that the click closed it.
        dialog.show();
        AlertController controller = new AlertController(dialog);
        controller.positiveButton = new View(a);
        int[] sent = {0};
        // The handler increments sent and returns true, so sent counts deliveries of this what-7
        // message.
        controller.positiveMessage = new Handler(Looper.getMainLooper(), msg -> ++sent[0] > 0).obtainMessage(7);
        new ClickDispatcher(0, controller).onClick(controller.positiveButton);
        // Runs queued main-looper work, which both the sent message and the dismiss need.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, sent[0]);
        assertFalse(dialog.isShowing());

        Toolbar toolbar = new Toolbar(a);
        MenuItem item = toolbar.getMenu().add("s").setActionView(new View(a));
        // A menu item can expand its action view only with the collapse-action-view flag and an
        // action view set.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.expandActionView();
        assertTrue(toolbar.hasExpandedActionView());
        // Kind 1 collapses the toolbar's expanded action view.
        new ClickDispatcher(1, toolbar).onClick(toolbar);
        assertFalse(toolbar.hasExpandedActionView());

        DatePickerInputMode picker = new DatePickerInputMode();
        // Kind 2 ignores the clicked view, so null is passed. Each call toggles the mode: 1 to 2,
        // then 2 back to 1.
        new ClickDispatcher(2, picker).onClick(null);
        assertEquals(2, picker.inputMode);
        new ClickDispatcher(2, picker).onClick(null);
        assertEquals(1, picker.inputMode);
    }
}
