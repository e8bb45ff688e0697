/*
 * Main screen of the collector app. It builds a navigation drawer around a content area and fills
 * that area with fragments through the static replaceFragment. Each drawer item leads to a
 * fragment swap, an import, an export or the start of a collection. Starting a collection goes
 * through startLicenseCheck, which opens either the activation dialog (whose ActivationTask stores
 * the code returned by the license service) or the collection type chooser, and then runs a
 * LicenseCheckTask that refreshes the stored block state in AppSettings.config in the background.
 * Import and export either turn the user's choices into DataTransfer sync operations for a
 * SyncTask or, when gdriveEnabled is set, pass them to Drive activities started for a result. The
 * static fragmentManager and licenseDialog are shared with static code and the tasks, so
 * setupDrawer must run before any replaceFragment call, and showLicenseDialog must have run before
 * an ActivationTask reports success.
 */
package dranovio.mobile.collector.views.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.activeandroid.query.Select;

import java.util.ArrayList;
import java.util.List;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.util.SqlClauses;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.Application;
import dranovio.mobile.collector.controllers.DataTransfer;
import dranovio.mobile.collector.controllers.LicenseWebService;
import dranovio.mobile.collector.googleDrive.DriveCreateFileActivity;
import dranovio.mobile.collector.googleDrive.DriveReadFileActivity;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.views.coletas.ColetaNovoFragment;
import dranovio.mobile.collector.views.coletas.ConfigFragment;
import dranovio.mobile.collector.views.coletas.ColetasFragment;

/**
 * Serves as the drawer's item listener, so onNavigationItemSelected receives every menu choice
 * from the NavigationView registered in setupDrawer.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in setupDrawer from this activity's support fragment manager and null before that.
     * It is static so the static replaceFragment, and through it startColeta, can reach it without
     * an instance.
     */
    private static FragmentManager fragmentManager;
    /**
     * Holds the activation dialog last opened by showLicenseDialog. ActivationTask.onActivated
     * closes it only when activation succeeds, so a failed attempt leaves it open for another try.
     */
    private static AlertDialog licenseDialog;

    /**
     * Entry point for starting a collection. With no stored dranovioCode the device is not
     * activated yet, so only the activation dialog opens and no license check runs. When the
     * license is stored as blocked, the saved message is shown and no collection starts, but a
     * LicenseCheckTask still runs so a later call can see the block lifted.
     */
    public static void startLicenseCheck () {
        // TextUtils.isEmpty is true for null as well as "". This covers a device that never
        // activated and one whose code a LicenseCheckTask cleared after a code 2 response.
        if (TextUtils.isEmpty(AppSettings.config.dranovioCode)) {
            showLicenseDialog();
        } else {
            if (AppSettings.config.blocked) {
                AppHelper.showAlert(null,"Licenciamento", AppSettings.config.blockMessage, AppHelper.AlertType.INFO);
                new LicenseCheckTask().execute();
            } else {
                // With searchCountEnabled off, INVENTARIO is the only type offered on this path,
                // so the chooser is skipped and the new collection opens at once.
                if (AppSettings.config.searchCountEnabled)
                    showColetaTypeDialog();
                else
                    startColeta(Coleta.ColetaType.INVENTARIO);
                // The check starts after the chooser or fragment is already on screen, so a block
                // it stores affects only the next call to startLicenseCheck, not this one.
                new LicenseCheckTask().execute();
            }
        }
    }

    public static void replaceFragment(Fragment fragment, String fragmentName) {
        // Swaps whatever occupies content_main for the given fragment, tagged with fragmentName
        // and animated as a slide from the left. Nothing is added to the back stack, so Back from
        // any of these fragments goes to onBackPressed instead of to the previous fragment.
        fragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.anim_slide_in_from_left,R.anim.anim_slide_out_from_left)
                .replace(R.id.content_main, fragment, fragmentName)
                .commit();
    }

    /**
     * Reads the installation code from the activation dialog's field. An empty field gets an
     * inline error and keeps focus instead of calling the service; a non-empty one starts an
     * ActivationTask. The dialog stays open here and is closed by onActivated only on success.
     */
    private static void activateLicense (EditText edtCodigoInstalacao) {
        try {
            String codigoInstalacao = edtCodigoInstalacao.getText().toString();
            if (!TextUtils.isEmpty(codigoInstalacao)) {
                new MainActivity.ActivationTask().execute(codigoInstalacao);
            } else {
                edtCodigoInstalacao.setError("Informe o código de instalação");
                edtCodigoInstalacao.requestFocus();
            }
        } catch (Exception ex) {
            AppHelper.logError("MainActivity", ex, null);
        }
    }

    private static void startColeta (Coleta.ColetaType coletaType) {
        // A null type does nothing. Otherwise a new Coleta carrying only its type is handed to
        // ColetaNovoFragment, which replaces the current content.
        if (coletaType != null) {
            Coleta coleta = new Coleta();
            coleta.type = coletaType;
            replaceFragment(ColetaNovoFragment.newInstance(coleta), "ColetaNovoFragment");
        }
    }

    /**
     * Branches on gdriveEnabled: the Drive path launches DriveReadFileActivity with the three
     * flags, and the local path runs a SyncTask. Exceptions raised while starting either path are
     * logged with this activity instead of propagating to the caller.
     */
    private void importSelected (boolean produtosChecked, boolean concorrenciaChecked, boolean notasChecked) {
        try {
            if (AppSettings.config.gdriveEnabled)
                importFromDrive(produtosChecked, concorrenciaChecked, notasChecked);
            else
                startImportTasks(produtosChecked, concorrenciaChecked, notasChecked);
        } catch (Exception ex) {
            AppHelper.logError("MainActivity", ex, this);
        }
    }

    private void startImportTasks (boolean produtosChecked, boolean concorrenciaChecked, boolean notasChecked) {
        // Operations follow the order of the flags. For example, products and notes checked gives
        // [IMP_PRODUTOS, IMP_NOTAS].
        List<DataTransfer.SyncOperation> ops = new ArrayList<>();
        if (produtosChecked) ops.add(DataTransfer.SyncOperation.IMP_PRODUTOS);
        if (concorrenciaChecked) ops.add(DataTransfer.SyncOperation.IMP_CONCORRENTES);
        if (notasChecked) ops.add(DataTransfer.SyncOperation.IMP_NOTAS);
        // When the storage permission check returns false, no sync starts and the user must pick
        // the import again.
        if (!AppHelper.requestPermission(null, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;
        new DataTransfer.SyncTask().execute(ops.toArray(new DataTransfer.SyncOperation[ops.size()]));
    }

    private void importFromDrive (boolean produtosChecked, boolean concorrenciaChecked, boolean notasChecked) {
        // At least one flag must be set; with none, a toast asks for a selection and no Drive
        // activity starts.
        if (produtosChecked || concorrenciaChecked || notasChecked) {
            Intent readIntent = new Intent(this, DriveReadFileActivity.class);
            readIntent.putExtra("intent_extras_import_produtos", produtosChecked);
            readIntent.putExtra("intent_extras_import_concorrentes", concorrenciaChecked);
            readIntent.putExtra("intent_extras_import_notas", notasChecked);
            // Request code 300 is matched in onActivityResult, which shows the success alert when
            // the Drive read returns RESULT_OK.
            startActivityForResult(readIntent, 300);
        } else {
            AppHelper.showToast(this, "Selecione uma ou mais opções para importação");
        }
    }

    private void setupDrawer () {
        // Must be assigned before showColetasList runs in onCreate, because replaceFragment reads
        // this static field.
        MainActivity.fragmentManager = getSupportFragmentManager();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Links the drawer to the toolbar's navigation button. syncState sets the button's icon to
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerLayout = navigationView.getHeaderView(0);
        TextView tvHeaderVersion = (TextView) headerLayout.findViewById(R.id.main_header_app_version);
        // The header at index 0 of the NavigationView shows the version name prefixed with "v",
        // e.g. "v1.2".
        tvHeaderVersion.setText("v" + AppHelper.getVersionName(this));

        LinearLayout llMainFooter = (LinearLayout) findViewById(R.id.main_footer_grp);
        // A long press on the footer opens the device dialog. Returning false leaves the event
        // unconsumed.
        llMainFooter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                MainActivity.this.showDeviceDialog();
                return false;
            }
        });

        TextView tvMainFooterDevice = (TextView) findViewById(R.id.main_footer_tv_device);
        String deviceIdTxt = "Dispositivo Id: " + AppHelper.getAndroidId(this);
        tvMainFooterDevice.setText(deviceIdTxt);
    }

    /**
     * Export counterpart of importSelected, with the same gdriveEnabled branch and the same
     * logging of exceptions raised while starting either path.
     */
    private void exportSelected (boolean inventarioChecked, boolean pesquisaChecked, boolean conferenciaChecked) {
        try {
            if (AppSettings.config.gdriveEnabled)
                exportToDrive(inventarioChecked, pesquisaChecked, conferenciaChecked);
            else
                startExportTasks(inventarioChecked, pesquisaChecked, conferenciaChecked);
        } catch (Exception ex) {
            AppHelper.logError("MainActivity", ex, this);
        }
    }

    private void showColetasList () {
        MainActivity.replaceFragment(new ColetasFragment(), "ColetasFragment");
    }

    private void startExportTasks (boolean inventarioChecked, boolean pesquisaChecked, boolean conferenciaChecked) {
        // Operations follow the order inventory, research, check. For example, only research
        // checked gives [EXP_PESQUISA].
        List<DataTransfer.SyncOperation> ops = new ArrayList<>();
        if (inventarioChecked) ops.add(DataTransfer.SyncOperation.EXP_INVENTARIO);
        if (pesquisaChecked) ops.add(DataTransfer.SyncOperation.EXP_PESQUISA);
        if (conferenciaChecked) ops.add(DataTransfer.SyncOperation.EXP_CONFERENCIA);
        // As on the import side, a false result from the permission check stops here without
        // starting any sync.
        if (!AppHelper.requestPermission(null, Manifest.permission.WRITE_EXTERNAL_STORAGE)) return;
        new DataTransfer.SyncTask().execute(ops.toArray(new DataTransfer.SyncOperation[ops.size()]));
    }

    /**
     * Static so startLicenseCheck and onActivated can open it without an instance. It is built on
     * Application.getCurrentActivity(), so it needs a current activity. Each button closes the
     * chooser before opening a new collection of its type.
     */
    private static void showColetaTypeDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(Application.getCurrentActivity());
        LayoutInflater inflater = Application.getCurrentActivity().getLayoutInflater();
        View menuView = inflater.inflate(R.layout.menu_coleta_tipo, null);
        builder.setView(menuView);
        builder.setTitle("Escolha o Tipo de Coleta");
        final AlertDialog coletaTypeDialog = builder.create();
        Button btnInventario = (Button) menuView.findViewById(R.id.menu_coleta_tipo_btn_inventario);
        Button btnPesquisa = (Button) menuView.findViewById(R.id.menu_coleta_tipo_btn_pesquisa);
        Button btnConferencia = (Button) menuView.findViewById(R.id.menu_coleta_tipo_btn_conferencia);

        btnInventario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (coletaTypeDialog != null && coletaTypeDialog.isShowing()) {
                    coletaTypeDialog.dismiss();
                }
                startColeta(Coleta.ColetaType.INVENTARIO);
            }
        });

        btnPesquisa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coletaTypeDialog.dismiss();
                startColeta(Coleta.ColetaType.PESQUISA);
            }
        });

        btnConferencia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coletaTypeDialog.dismiss();
                startColeta(Coleta.ColetaType.CONFERENCIA);
            }
        });

        coletaTypeDialog.show();
    }

    /**
     * Gathers the ids of FINALIZADO collections of each checked type as strings, in the order
     * INVENTARIO, PESQUISA, CONFERENCIA. For example, two finished inventories and one finished
     * research give three ids. Collections in any other status are never included.
     */
    private void exportToDrive (boolean inventarioChecked, boolean pesquisaChecked, boolean conferenciaChecked) {
        ArrayList<String> ids = new ArrayList<>();
        if (inventarioChecked) {
            // The two where calls are joined with AND, so a row must match both the type and the
            // FINALIZADO status.
            List<Coleta> coletas = new Select().from(Coleta.class).where(SqlClauses.whereEquals("Tipo"), Coleta.ColetaType.INVENTARIO).where(SqlClauses.whereEquals("Status"), Coleta.ColetaStatus.FINALIZADO).execute();
            // Ids are turned into strings because the list travels in the Intent as a String
            // ArrayList extra.
            for (Coleta coleta : coletas) ids.add("" + coleta.getSafeId());
        }
        if (pesquisaChecked) {
            List<Coleta> coletas = new Select().from(Coleta.class).where(SqlClauses.whereEquals("Tipo"), Coleta.ColetaType.PESQUISA).where(SqlClauses.whereEquals("Status"), Coleta.ColetaStatus.FINALIZADO).execute();
            for (Coleta coleta : coletas) ids.add("" + coleta.getSafeId());
        }
        if (conferenciaChecked) {
            List<Coleta> coletas = new Select().from(Coleta.class).where(SqlClauses.whereEquals("Tipo"), Coleta.ColetaType.CONFERENCIA).where(SqlClauses.whereEquals("Status"), Coleta.ColetaStatus.FINALIZADO).execute();
            for (Coleta coleta : coletas) ids.add("" + coleta.getSafeId());
        }
        // When no finished collection matches, only a toast is shown and DriveCreateFileActivity
        // is not started.
        if (ids.size() == 0)
            AppHelper.showToast(this, "Não há dados a serem exportados.");
        else {
            Intent createIntent = new Intent(this, DriveCreateFileActivity.class);
            createIntent.putExtra("intent_extras_coletas", ids);
            // Request code 200 is matched in onActivityResult, which shows the success alert when
            // the Drive upload returns RESULT_OK.
            startActivityForResult(createIntent, 200);
        }
    }

    /**
     * Without searchCountEnabled, import covers products only.
     */
    private void syncImport () {
        if (AppSettings.config.searchCountEnabled)
            showImportDialog();
        else
            importSelected(true,false,false);
    }

    /**
     * Without searchCountEnabled, export covers INVENTARIO only.
     */
    private void syncExport () {
        if (AppSettings.config.searchCountEnabled) {
            showExportDialog();
        } else {
            exportSelected(true,false,false);
        }
    }

    /**
     * Not cancelable, so only Cancel or Confirm closes it; Back and outside taps are ignored.
     */
    private void showImportDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = Application.getCurrentActivity().getLayoutInflater();
        View importaView = inflater.inflate(R.layout.importar_layout_dialog, null);
        builder.setView(importaView);
        builder.setCancelable(false);
        final AlertDialog importDialog = builder.create();

        final ToggleButton tgbProdutos = (ToggleButton) importaView.findViewById(R.id.dialog_importar_tgb_produtos);
        final ToggleButton tgbConcorrentes = (ToggleButton) importaView.findViewById(R.id.dialog_importar_tgb_concorrentes);
        final ToggleButton tgbNotas = (ToggleButton) importaView.findViewById(R.id.dialog_importar_tgb_notas);
        Button btnCancelar = (Button) importaView.findViewById(R.id.dialog_importar_btn_cancelar);
        Button btnConfirmar = (Button) importaView.findViewById(R.id.dialog_importar_btn_confirmar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importDialog.dismiss();
            }
        });

        // The toggle states are read when Confirm is pressed and passed unchanged. All three may
        // be false, and importSelected then handles that case.
        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                importDialog.dismiss();
                importSelected(tgbProdutos.isChecked(),tgbConcorrentes.isChecked(),tgbNotas.isChecked());
            }
        });

        importDialog.show();
    }

    /**
     * Same structure as showImportDialog, with the three export toggles passed to exportSelected.
     */
    private void showExportDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = Application.getCurrentActivity().getLayoutInflater();
        View exportaView = inflater.inflate(R.layout.exportar_layout_dialog, null);
        builder.setView(exportaView);
        builder.setCancelable(false);
        final AlertDialog exportDialog = builder.create();

        final ToggleButton tgbInventario = (ToggleButton) exportaView.findViewById(R.id.dialog_exportar_tgb_inventario);
        final ToggleButton tgbPesquisa = (ToggleButton) exportaView.findViewById(R.id.dialog_exportar_tgb_pesquisa);
        final ToggleButton tgbConferencia = (ToggleButton) exportaView.findViewById(R.id.dialog_exportar_tgb_conferencia);
        Button btnCancelar = (Button) exportaView.findViewById(R.id.dialog_exportar_btn_cancelar);
        Button btnConfimar = (Button) exportaView.findViewById(R.id.dialog_exportar_btn_confirmar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportDialog.dismiss();
            }
        });

        btnConfimar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportDialog.dismiss();
                exportSelected(tgbInventario.isChecked(),tgbPesquisa.isChecked(),tgbConferencia.isChecked());
            }
        });

        exportDialog.show();
    }

    /**
     * Static, and built on Application.getCurrentActivity(). Cancel closes it without activating,
     * which leaves dranovioCode empty, so the next startLicenseCheck shows it again. Confirm
     * leaves it open while activation runs.
     */
    private static void showLicenseDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(Application.getCurrentActivity());
        LayoutInflater inflater = Application.getCurrentActivity().getLayoutInflater();
        View licenciamentoView = inflater.inflate(R.layout.licenciamento_dialog, null);
        builder.setView(licenciamentoView);
        builder.setCancelable(false);
        final AlertDialog licDialog = builder.create();

        final EditText edtCodigoInstalacao = (EditText) licenciamentoView.findViewById(R.id.dialog_licenciamento_edt_codigoInstalacao);
        Button btnCancelar = (Button) licenciamentoView.findViewById(R.id.dialog_licenciamento_btn_cancelar);
        Button btnConfirmar = (Button) licenciamentoView.findViewById(R.id.dialog_licenciamento_btn_confirmar);

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (licDialog != null && licDialog.isShowing())
                    licDialog.dismiss();
            }
        });

        btnConfirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activateLicense(edtCodigoInstalacao);
            }
        });

        // Kept in the static field so ActivationTask.onActivated, which has no reference to this
        // local, can dismiss it after success.
        licenseDialog = licDialog;
        licenseDialog.show();
    }

    /**
     * Shows the stored dranovioCode and the Android id in two fields. Nothing typed into them is
     * read back, so the dialog only displays these values.
     */
    private void showDeviceDialog () {
        AlertDialog.Builder builder = new AlertDialog.Builder(Application.getCurrentActivity());
        LayoutInflater inflater = Application.getCurrentActivity().getLayoutInflater();
        View deviceView = inflater.inflate(R.layout.dispositivo_dialog, null);
        builder.setView(deviceView);

        final AlertDialog deviceDialog = builder.create();
        EditText edtCodigoDranovio = (EditText) deviceView.findViewById(R.id.dialog_dispositivo_edt_codigoDranovio);
        EditText edtDispositivoId = (EditText) deviceView.findViewById(R.id.dialog_dispositivo_edt_id);
        Button btnCancelar = (Button) deviceView.findViewById(R.id.dialog_dispositivo_btn_cancelar);

        edtCodigoDranovio.setText(AppSettings.config.dranovioCode);
        edtDispositivoId.setText(AppHelper.getAndroidId(this));

        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (deviceDialog != null && deviceDialog.isShowing())
                    deviceDialog.dismiss();
            }
        });

        deviceDialog.show();
    }

    private void checkStoragePermission () {
        try {
            // If requestPermission returns true, the data directory is set up now. Request code
            // 100 ties this request to onRequestPermissionsResult, which sets up the directory
            // after a later grant.
            if (AppHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 100)) {
                new DataTransfer().initDirectory();
            }
        } catch (Exception ex) {
            AppHelper.logError("MainActivity", ex, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both Drive flows report only success. Any other result code, such as a cancel, returns
        // without a message.
        switch (requestCode) {
            case 200:
                if (resultCode == RESULT_OK)
                    AppHelper.showAlert(this, "Dranovio Collector", "Concluido com sucesso :)", AppHelper.AlertType.SUCESS);
                break;
            case 300:
                if (resultCode == RESULT_OK)
                    AppHelper.showAlert(this,"Dranovio Collector", "Concluido com sucesso :)", AppHelper.AlertType.SUCESS);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer takes the Back press first. Otherwise Back goes to the default handling,
        // which leaves the activity because replaceFragment keeps no back stack.
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Order matters: setupDrawer assigns fragmentManager, and showColetasList needs it to
        // place the collection list as the first content.
        setupDrawer();
        showColetasList();
        checkStoragePermission();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every item closes the drawer afterwards, and returning true marks the chosen item as
        // selected in the NavigationView.
        switch (item.getItemId()) {
            case R.id.nav_configuracoes:
                MainActivity.replaceFragment(new ConfigFragment(), "ConfigFragment");
                break;
            case R.id.nav_lista_coleta:
                showColetasList();
                break;
            case R.id.nav_sync_imp:
                syncImport();
                break;
            case R.id.nav_sync_exp:
                syncExport();
                break;
            case R.id.nav_coleta:
                // Starting a collection always goes through the license logic, never straight to
                // startColeta.
                MainActivity.startLicenseCheck();
                break;
            default:
                break;
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100:
                // The result arrays are empty when the request is interrupted, so length is
                // checked before reading the first entry.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    new DataTransfer().initDirectory();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs the installation-code lookup off the UI thread. A progress dialog opens in onPreExecute
     * and onActivated reports the outcome in onPostExecute.
     */
    private static class ActivationTask extends AsyncTask<String, Void, LicenseWebService.ServiceResponse> {
        LicenseWebService licenseService;
        android.app.ProgressDialog progressDialog;

        public ActivationTask () {
            licenseService = new LicenseWebService();
        }

        /**
         * Only the first code is used. A response with code 0 and a non-empty dranovioCode is
         * saved to settings on the background thread. Any exception becomes a response with code 1
         * whose description is the exception message, which onActivated then shows as an error.
         */
        protected LicenseWebService.ServiceResponse activate (String... codigos) {
            LicenseWebService.ServiceResponse sr = new LicenseWebService.ServiceResponse();
            try {
                String codInstalacao = codigos[0];
                sr = licenseService.getInstallationCode(codInstalacao);
                if (sr.code == 0 && !TextUtils.isEmpty(sr.dranovioCode)) {
                    AppSettings.config.dranovioCode = sr.dranovioCode;
                    AppSettings.config.save();
                }
            } catch (Exception ex) {
                sr = new LicenseWebService.ServiceResponse();
                sr.code = 1;
                sr.description = ex.getMessage();
            }
            return sr;
        }

        /**
         * Runs on the UI thread. On success the activation dialog closes, and OK opens the type
         * chooser directly whatever searchCountEnabled says. On failure the activation dialog stays
         * open so the code can be corrected and confirmed again.
         */
        protected void onActivated (LicenseWebService.ServiceResponse sr) {
            // Closes the progress dialog opened in onPreExecute, on both the success and the
            // failure path.
            progressDialog.dismiss();
            if (sr.code == 0) {
                licenseDialog.dismiss();
                AlertDialog activatedAlert = AppHelper.createAlertDialog(null, "Licenciamento", sr.description, AppHelper.AlertType.SUCESS, true);
                // The OK button is replaced so the type chooser opens only after the user
                // acknowledges the activation message.
                activatedAlert.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showColetaTypeDialog();
                    }
                });
                activatedAlert.show();
            } else {
                AppHelper.showAlert(null, "Licenciamento", sr.description, AppHelper.AlertType.ERROR);
            }
        }

        @Override
        protected void onPreExecute() {
            // Shown on the current activity, not on any captured context, because the task is
            // static and holds no activity reference.
            progressDialog = android.app.ProgressDialog.show(Application.getCurrentActivity(), "Dranovio Collector", "Obtendo licenciamento, aguarde...");
        }

        @Override
        protected LicenseWebService.ServiceResponse doInBackground(String... strings) {
            return activate(strings);
        }

        @Override
        protected void onPostExecute(LicenseWebService.ServiceResponse serviceResponse) {
            onActivated(serviceResponse);
        }
    }

    /**
     * Background license refresh with no UI of its own: onPreExecute and onLicenseChecked do
     * nothing. Its effect reaches the user only through the settings it saves, which
     * startLicenseCheck reads on its next call.
     */
    private static class LicenseCheckTask extends AsyncTask<String, Void, LicenseWebService.ServiceResponse> {
        LicenseWebService licenseService;

        public LicenseCheckTask () {
            licenseService = new LicenseWebService();
        }

        /**
         * Maps the service response onto stored settings. A stored block followed by a code 0
         * response clears blocked and blockMessage, so the next call opens the chooser. Code 2
         * also empties dranovioCode, which sends the next call back to activation. Code 3 stores
         * the description as blockMessage. Other codes, including the code 1 made from an
         * exception, change nothing.
         */
        protected LicenseWebService.ServiceResponse checkLicense (String... strings) {
            LicenseWebService.ServiceResponse sr = new LicenseWebService.ServiceResponse();
            try {
                sr = licenseService.getLicense();
                // Saving happens only when a block was actually stored, so an ordinary code 0
                // response writes nothing.
                if (sr.code == 0 && AppSettings.config.blocked) {
                    AppSettings.config.blocked = false;
                    AppSettings.config.blockMessage = "";
                    AppSettings.config.save();
                }
                if (sr.code == 2) {
                    // Clearing the code together with the block resets the device to the
                    // never-activated state that startLicenseCheck tests for.
                    AppSettings.config.dranovioCode = "";
                    AppSettings.config.blocked = false;
                    AppSettings.config.blockMessage = "";
                    AppSettings.config.save();
                }
                if (sr.code == 3) {
                    // The description is kept so startLicenseCheck can show the service's own text
                    // while the block lasts.
                    AppSettings.config.blocked = true;
                    AppSettings.config.blockMessage = sr.description;
                    AppSettings.config.save();
                }
            } catch (Exception ex) {
                sr = new LicenseWebService.ServiceResponse();
                sr.code = 1;
                sr.description = ex.getMessage();
            }
            return sr;
        }

        protected void onLicenseChecked (LicenseWebService.ServiceResponse sr) {

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected LicenseWebService.ServiceResponse doInBackground(String... strings) {
            // Runs the settings updates on the background thread. onPostExecute then passes the
            // response to onLicenseChecked, which does nothing with it.
            return checkLicense(strings);
        }

        @Override
        protected void onPostExecute(LicenseWebService.ServiceResponse serviceResponse) {
            onLicenseChecked(serviceResponse);
        }
    }
}
