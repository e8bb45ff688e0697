/*
 * Tests licence activation and the background licence check against a LicenceServer started for
 * each test, whose address reaches the app through the licence.url system property.
 * openActivation() skips activated(), so asking for a new collection opens the licensing dialog.
 * confirm() presses that dialog's button and idles so the request and its reply have run. The
 * Config row with id 1 is reloaded to show what was or was not saved.
 */
package dranovio.mobile.collector;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import dranovio.mobile.collector.models.database.Config;
import dranovio.mobile.collector.views.coletas.ColetasFragment;
import licenceserver.LicenceServer;

import static org.junit.Assert.*;

public class LicenceTest extends AppTestSupport {
    private LicenceServer server;

    @Before
    public void pointAppAtRefusingServer() throws Exception {
        server = LicenceServer.start(0);
        System.setProperty("licence.url", server.url());
    }

    @After
    public void stopServer() {
        // Clearing the property and stopping the server keeps one test's address from reaching the
        // next.
        System.clearProperty("licence.url");
        server.stop();
    }

    private EditText openActivation() {
        startMain();
        navigate(R.id.nav_coleta);
        return latestDialog().findViewById(R.id.dialog_licenciamento_edt_codigoInstalacao);
    }

    private static void confirm(EditText code) {
        // The confirm button is looked up from the code field's root view, so it is the button in
        // the same dialog.
        code.getRootView().findViewById(R.id.dialog_licenciamento_btn_confirmar).performClick();
        idle();
    }

    private static boolean progressShown() {
        // A ProgressDialog among the shown dialogs marks that confirming went past the input
        // checks.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog) return true;
        return false;
    }

    private static String storedCode() {
        return Config.load(Config.class, 1L).dranovioCode;
    }

    /** No code opens activation; empty code marks the field; a refused code shows the refusal, stores nothing. */
    @Test
    public void activationRefusedByServer() {
        EditText code = openActivation();
        Dialog activation = latestDialog();
        confirm(code);
        // An empty code is caught before any progress dialog appears: a field error, and the same
        // dialog stays open.
        assertEquals("Informe o código de instalação", code.getError().toString());
        assertSame(activation, latestDialog());
        assertFalse(progressShown());

        code.setText("COD-123");
        confirm(code);
        assertTrue(progressShown());
        assertEquals("Código de instalação não reconhecido", latestAlertMessage());
        assertEquals("", storedCode());
    }

    /** The background check stores the server's block; the next New collection shows it and starts nothing. */
    @Test
    public void backgroundCheckStoresBlock() {
        activated();
        startMain();
        navigate(R.id.nav_coleta);
        // The type menu still opens on this first request, while the block the check received is
        // already stored.
        assertNotNull(latestDialog().findViewById(R.id.menu_coleta_tipo_btn_pesquisa));
        Config stored = Config.load(Config.class, 1L);
        assertTrue(stored.blocked);
        assertEquals("Licença bloqueada", stored.blockMessage);

        latestDialog().dismiss();
        navigate(R.id.nav_coleta);
        // Once the block is stored, its message is shown instead and the screen stays on the
        // collections list.
        assertEquals("Licença bloqueada", latestAlertMessage());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_main) instanceof ColetasFragment);
    }

    /** An unreachable licence service during activation shows an error alert and stores nothing. */
    @Test
    public void unreachableServerStoresNothing() {
        // Overrides the running server's url with an address the test expects to refuse
        // connections.
        System.setProperty("licence.url", "http://127.0.0.1:9/x");
        EditText code = openActivation();
        code.setText("COD-123");
        confirm(code);
        assertEquals("Licenciamento", ((TextView) latestDialog().findViewById(R.id.txtAlertTitle)).getText().toString());
        assertFalse(latestAlertMessage().isEmpty());
        assertEquals("", storedCode());
    }
}
