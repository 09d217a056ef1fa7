/*
 * Drives the Tidal screen end to end under Robolectric. Each test starts a fresh TidalServer on
 * the port of api_base_url, with its own temporary copy of the product catalogue. It launches
 * MainActivity through start, clicks views and confirms dialogs, then uses await to run the main
 * looper until the backend's answers have been delivered. Tests also set up or read state straight
 * at the backend with activate and status, which make the same Retrofit calls synchronously.
 * Truncating or deleting the catalogue copy mid-test changes what the server answers, because
 * TidalServer reads that file on every call.
 */
package rs.mojsbb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import rs.mojsbb.domain.TidalResponse;
import stubs.TidalServer;
import unnamed.HomeFragment;
import unnamed.TidalActivationFragment;

/** What the Tidal screen does, run from MainActivity against the stubs/ backend. */
@RunWith(RobolectricTestRunner.class)
public class TidalScreenTest {
    private Path catalogue;
    private HttpServer backend;

    @Before
    public void startBackend() throws IOException {
        // Each test edits only this temporary copy, so stubs/products.tsv stays as it is between
        // tests.
        catalogue = Files.createTempFile("products", ".tsv");
        // The source path is relative, so it resolves against the working directory, which must be
        // the folder holding stubs.
        Files.copy(Paths.get("stubs/products.tsv"), catalogue, StandardCopyOption.REPLACE_EXISTING);
        // The server must listen where the app's Retrofit calls go. Uri.getPort gives -1 when
        // api_base_url names no port, and the server could not start on that.
        backend = TidalServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort(), catalogue);
    }

    @After
    public void stopBackend() throws IOException {
        // stop(0) returns without waiting for exchanges still in progress.
        backend.stop(0);
        Files.deleteIfExists(catalogue);
    }

    @Test
    public void startShowsTheStageOfTheStatus() throws IOException {
        // A fresh user starts NOT_ACTIVATED. Activating without sign-up leaves INITIAL, and
        // signing up makes ACTIVE. Each stage needs a new start, since MainActivity loads the
        // status only in onCreate.
        assertShown(start().findViewById(R.id.cardNotActivated));
        activate("TIDAL_PLUS", false);
        assertShown(start().findViewById(R.id.cardInitial));
        activate("TIDAL_PLUS", true);
        assertShown(start().findViewById(R.id.cardActive));
    }

    @Test
    public void pickingAProductUpdatesPriceAndButton() {
        MainActivity activity = start();
        assertEquals("Tidal HiFi", text(activity, R.id.tvBpNameInactive));
        assertEquals("0 RSD per month", text(activity, R.id.tvPriceInactive));
        // Rows and dividers alternate, so five children are three product rows with two dividers
        // between them.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.initialGroup)).getChildCount());
        // Row 2 is the third product. Picking it fills tvPriceInfo with its name and price, ending
        // in ". ".
        pick(activity, R.id.initialGroup, 2);
        assertEquals("Tidal HiFi Plus for 499 RSD per month. ", text(activity, R.id.tvPriceInfo));
        assertEquals("OK", text(activity, R.id.btnAction));
    }

    @Test
    public void activatingPostsAndMovesToTheInitialCard() throws IOException {
        MainActivity activity = start();
        pick(activity, R.id.initialGroup, 2);
        activity.findViewById(R.id.btnAction).performClick();
        // confirm(false) only fetches the confirmation dialog. Its message is the price text
        // without the trailing ". ".
        assertEquals("Tidal HiFi Plus for 499 RSD per month", shadowOf(confirm(false)).getMessage());
        confirm(true);
        // The POST answers asynchronously, so the looper runs until the initial card appears.
        await(() -> activity.findViewById(R.id.cardInitial).getVisibility() == View.VISIBLE);
        TidalResponse status = status();
        assertEquals("INITIAL", status.getTidalStatus());
        assertEquals("TIDAL_PLUS", status.getBpActive());
        // This is App.logEvent's line: the event, a space, then the params. It shows "null" here
        // because the Bundle passed was null.
        assertEquals("Aktivacija Tidal null", ShadowLog.getLogsForTag("Analytics").get(0).msg);
        activity.findViewById(R.id.btnLink).performClick();
        // The link button opens the url of the new status, which for an INITIAL user is the
        // sign-up url.
        assertEquals(status.getUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void openLinkOpensTheStatusUrlInABrowser() throws IOException {
        // Without sign-up the user stays INITIAL, so the status carries a url for the link button.
        activate("TIDAL_HIFI", false);
        MainActivity activity = start();
        activity.findViewById(R.id.btnLink).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(status().getUrl(), browser.getDataString());
    }

    @Test
    public void aRefusedActivationShowsItsMessage() throws IOException {
        MainActivity activity = start();
        // Keeping only the header line empties the catalogue after the screen has loaded. The
        // server then no longer finds the picked bp and answers REFUSED.
        Files.write(catalogue, Files.readAllLines(catalogue).subList(0, 1));
        activity.findViewById(R.id.btnAction).performClick();
        confirm(true);
        await(() -> "Tidal activation was refused.".equals(snackbar(activity)));
    }

    @Test
    public void aNetworkFailureShowsItsMessage() {
        MainActivity activity = start();
        // With the server stopped, the activation cannot connect. The Snackbar shows the
        // exception's message, which starts with "Failed to connect".
        backend.stop(0);
        activity.findViewById(R.id.btnAction).performClick();
        confirm(true);
        await(() -> snackbar(activity) != null && snackbar(activity).startsWith("Failed to connect"));
    }

    @Test
    public void noProductsShowTheErrorCode() throws IOException {
        // With only the header row, the status answer has an empty product list, and the screen
        // reports this as an error code in a Toast.
        Files.write(catalogue, Files.readAllLines(catalogue).subList(0, 1));
        start();
        assertEquals("Error 13249", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void activatingWithNothingPickedShowsASnackbar() throws IOException {
        Files.write(catalogue, Files.readAllLines(catalogue).subList(0, 1));
        MainActivity activity = start();
        activity.findViewById(R.id.btnAction).performClick();
        // With no products nothing can be picked, so the click shows a Snackbar instead of opening
        // a confirmation dialog.
        await(() -> "There are no selected inputs..".equals(snackbar(activity)));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void activeShowsItsProductAndTheOthers() throws IOException {
        activate("TIDAL_HIFI", true);
        MainActivity activity = start();
        assertShown(activity.findViewById(R.id.cardActiveInfo));
        assertEquals("Tidal HiFi", text(activity, R.id.tvBpNameActive));
        assertEquals("Included in your package", text(activity, R.id.tvDescription));
        assertEquals("0 RSD per month", text(activity, R.id.tvPrice));
        // The rows list the other products only. With three products in the catalogue, the active
        // TIDAL_HIFI is left out.
        assertEquals("Tidal HiFi Plus trial", rowName(activity, 0));
        assertEquals("Tidal HiFi Plus", rowName(activity, 1));
        pick(activity, R.id.activeGroup, 1);
        assertEquals("Tidal HiFi Plus for 499 RSD per month. ", text(activity, R.id.tvActivePriceInfo));
    }

    @Test
    public void changingReloadsAndRebuildsTheList() throws IOException {
        activate("TIDAL_HIFI", true);
        MainActivity activity = start();
        pick(activity, R.id.activeGroup, 1);
        activity.findViewById(R.id.btnChangeActive).performClick();
        assertEquals("Tidal HiFi Plus for 499 RSD per month", shadowOf(confirm(false)).getMessage());
        confirm(true);
        // The change makes the screen reload the status. The active name switching to the new
        // product shows that the reload has arrived.
        await(() -> "Tidal HiFi Plus".equals(text(activity, R.id.tvBpNameActive)));
        assertEquals("TIDAL_PLUS", status().getBpActive());
        // Three children are two rows and one divider: the two products that are not active.
        assertEquals(3, ((ViewGroup) activity.findViewById(R.id.activeGroup)).getChildCount());
        assertEquals("Tidal HiFi", rowName(activity, 0));
        assertEquals("Tidal HiFi Plus trial", rowName(activity, 1));
        activity.findViewById(R.id.btnActivate).performClick();
        // TIDAL_PLUS is not deactivatable, so btnActivate shows a Snackbar here rather than a
        // confirmation.
        await(() -> "This package can't be deactivated.".equals(snackbar(activity)));
    }

    @Test
    public void deactivatingAnIncludedProductPostsAnEmptyProduct() throws IOException {
        activate("TIDAL_HIFI", true);
        MainActivity activity = start();
        // On the active card this button deactivates after confirmation.
        activity.findViewById(R.id.btnActivate).performClick();
        confirm(true);
        await(() -> activity.findViewById(R.id.cardInitial).getVisibility() == View.VISIBLE);
        assertEquals("NOT_ACTIVATED", status().getTidalStatus());
        // Deactivating clears bpActive, so the status reports it as an empty string.
        assertEquals("", status().getBpActive());
        // Activated on another device meanwhile: the app's activation reloads an active status.
        MainActivity again = start();
        activate("TIDAL_HIFI", true);
        // The server now sees an ACTIVE user, so it only sets the bp and answers with an empty
        // url.
        again.findViewById(R.id.btnAction).performClick();
        confirm(true);
        await(() -> "Tidal HiFi".equals(text(again, R.id.tvBpNameActive)));
        // Three children, the same list as a fresh start on TIDAL_HIFI.
        assertEquals(3, ((ViewGroup) again.findViewById(R.id.activeGroup)).getChildCount());
        again.findViewById(R.id.btnActivate).performClick();
        confirm(true);
        await(() -> again.findViewById(R.id.cardInitial).getVisibility() == View.VISIBLE);
        assertEquals("NOT_ACTIVATED", status().getTidalStatus());
    }

    @Test
    public void deactivatingAPaidProductIsRefused() throws IOException {
        activate("TIDAL_PLUS", true);
        MainActivity activity = start();
        activity.findViewById(R.id.btnActivate).performClick();
        await(() -> "This package can't be deactivated.".equals(snackbar(activity)));
        // No confirmation dialog was opened for the refused deactivation.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backAndCloseInMainActivityShowHome() {
        // Each button gets its own freshly started activity.
        for (int button : new int[] {R.id.btnBack, R.id.btnClose}) {
            MainActivity activity = start();
            activity.findViewById(R.id.btnAction).performClick();
            confirm(true);
            // Runs the looper one task at a time until the activation's progress dialog is the
            // latest dialog, so the button is clicked while the request is still open.
            while (!(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
            // The screen is left while the activation runs; its answer comes afterwards.
            activity.findViewById(button).performClick();
            // Applies any fragment transaction the click queued before the screen is checked.
            activity.getSupportFragmentManager().executePendingTransactions();
            // Passes only when HomeFragment is the screen and the progress dialog is gone, even
            // though the activation's answer arrives after the screen was left.
            await(() -> screen(activity) instanceof HomeFragment && !progress.isShowing());
        }
    }

    @Test
    public void backAndCloseInModalActivityFinishIt() {
        // ModalActivity loads nothing itself, so start() first fills TidalStatusHolder for its
        // screen.
        start();
        for (int button : new int[] {R.id.btnBack, R.id.btnClose}) {
            ModalActivity modal = Robolectric.buildActivity(ModalActivity.class).setup().get();
            modal.findViewById(button).performClick();
            // In ModalActivity both buttons finish the activity instead of showing home.
            assertTrue(modal.isFinishing());
        }
    }

    @Test
    public void aFailedStatusReloadHidesTheProgressAndShowsTheError() throws IOException {
        activate("TIDAL_HIFI", true);
        MainActivity activity = start();
        // An empty bp needs no catalogue, so the deactivation POST still succeeds. Only the status
        // reload that follows fails, because the file is gone.
        Files.delete(catalogue);
        activity.findViewById(R.id.btnActivate).performClick();
        confirm(true);
        await(() -> "Loading failed.".equals(ShadowToast.getTextOfLatestToast()));
        ViewGroup frame = (ViewGroup) screen(activity).getView();
        // Child 1 of BaseFragment's frame is its progress view, which must be hidden again after
        // the failure.
        assertEquals(View.GONE, frame.getChildAt(1).getVisibility());
    }

    /** Launches the app's start, and waits until it shows the Tidal screen. */
    static MainActivity start() {
        // setup() takes the activity through create, start and resume, which sends the status
        // call. await then lets its answer arrive.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> screen(activity) instanceof TidalActivationFragment);
        return activity;
    }

    /** Runs the main looper until the condition holds, as answers arrive from the backend. */
    private static void await(BooleanSupplier condition) {
        // Allows at most 500 rounds, about 5 s of sleep plus idle time. The sleep gives Retrofit's
        // background thread time to post its answer, and the next idle runs it.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Activates bp for the user straight at the backend, and signs up when asked, as the browser does. */
    private static void activate(String bp, boolean signUp) throws IOException {
        // execute runs the call on this thread, so the main-thread callback executor plays no
        // part.
        String url = App.getApi().activateTidal("TME", App.getUsername(), bp).execute().body().getUrl();
        if (signUp) {
            // Fetching the sign-up url is what turns an INITIAL user ACTIVE at TidalServer; the
            // page itself is thrown away.
            new URL(url).openStream().close();
        }
    }

    private static TidalResponse status() throws IOException {
        return App.getApi().getTidalStatus("TME", App.getUsername()).execute().body();
    }

    /** Gets the latest dialog; with press, clicks its positive button. */
    private static AlertDialog confirm(boolean press) {
        // This is the latest dialog shown anywhere in the test, so the caller must have just
        // opened the one it means.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (press) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return dialog;
    }

    /** Clicks the radio button of a product row; rows and dividers alternate in the group. */
    private static void pick(MainActivity activity, int group, int row) {
        ((ViewGroup) ((ViewGroup) activity.findViewById(group)).getChildAt(2 * row)).getChildAt(0).performClick();
    }

    private static String rowName(MainActivity activity, int row) {
        // Rows are at even indexes of the group. Child 1 of a row holds its texts, and the first
        // of these is the product name.
        ViewGroup line = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.activeGroup)).getChildAt(2 * row);
        return ((TextView) ((ViewGroup) line.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String snackbar(MainActivity activity) {
        // This is the Material Snackbar's message view. It is null while no Snackbar is attached
        // in this activity.
        TextView text = activity.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    private static Fragment screen(MainActivity activity) {
        // Screens are placed in the content area by MainActivity and by the Back and Close
        // buttons, so this is the current one.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void assertShown(View card) {
        assertEquals(View.VISIBLE, card.getVisibility());
    }
}
