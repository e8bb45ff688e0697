/*
 * Settings screen whose three switches write directly into AppSettings.config and save it on every
 * change. loadSwitches runs after setListeners, so setting a stored true value fires that switch's
 * listener and saves again. For the Drive switch, this also shows the Drive group and opens the
 * folder picker if no folder id is stored. A backup button exports the database. Tapping the
 * general group thirty times opens a maintenance dialog that runs typed SQL through ActiveAndroid
 * after a confirmation.
 */
package dranovio.mobile.collector.views.coletas;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.activeandroid.ActiveAndroid;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.Application;
import dranovio.mobile.collector.googleDrive.DriveSelectFolderActivity;

public class ConfigFragment extends Fragment {

    private View rootView;
    private Button gdriveFolderButton;
    private Button backupButton;
    private LinearLayout driveGroup;
    private SwitchCompat quantidadeSwitch;
    private SwitchCompat pesquisaSwitch;
    private SwitchCompat gdriveSwitch;
    private LinearLayout geralGroup;
    /**
     * Counts taps on the general group and resets after reaching 30. It belongs to this fragment
     * instance, so a recreated screen starts again from zero.
     */
    private int tapCount;
    /**
     * Captured in onCreateView for the backup button's listener.
     */
    private Context context;

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_config, container, false);
        context = getContext();

        bindViews();
        setListeners();
        loadSwitches();

        return rootView;
    }

    private void bindViews() {
        geralGroup = (LinearLayout) rootView.findViewById(R.id.config_grp_geral);
        driveGroup = (LinearLayout) rootView.findViewById(R.id.config_grp_gdrive);

        quantidadeSwitch = (SwitchCompat) rootView.findViewById(R.id.config_swt_ativar_quantidade_fracionada);
        pesquisaSwitch = (SwitchCompat) rootView.findViewById(R.id.config_swt_ativar_pesquisa_conferencia);
        gdriveSwitch = (SwitchCompat) rootView.findViewById(R.id.config_swt_ativar_gdrive);

        gdriveFolderButton = (Button) rootView.findViewById(R.id.config_btn_gdrive_folder);
        backupButton = (Button) rootView.findViewById(R.id.config_btn_backup_db);
    }

    /**
     * Asks for confirmation first, and the statement runs only on "Sim". A success alert follows;
     * any exception is logged instead.
     */
    private void runSql(String sql) {
        AlertDialog alertDialog = AppHelper.createQuestionDialog(getActivity(), "Scanner App", "VOCÊ TEM CERTEZA QUE DESEJA EXECUTAR ESTA OPERAÇÃO?", true, "Não");

        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", (dialog, which) -> {
            try {
                ActiveAndroid.execSQL(sql);
                AppHelper.showAlert(getActivity(), "Scanner App", "Instrução executada com sucesso.", AppHelper.AlertType.SUCESS);
            } catch (Exception ex) {
                AppHelper.logError("ConfigFragment", ex, getActivity());
            }
        });

        alertDialog.show();
    }

    private void setListeners() {
        geralGroup.setOnClickListener((view) -> onTitleTap());

        // Each switch saves the whole config immediately. No separate save step exists on this
        // screen.
        quantidadeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppSettings.config.fractionalQuantityEnabled = isChecked;
            AppSettings.config.save();
        });

        pesquisaSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppSettings.config.searchCountEnabled = isChecked;
            AppSettings.config.save();
        });

        gdriveSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            AppSettings.config.gdriveEnabled = isChecked;
            AppSettings.config.save();
            // The Drive options group follows the switch state.
            driveGroup.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            // The folder picker opens only when the switch is turned on and no folder id is stored
            // yet.
            if (isChecked)
                if (TextUtils.isEmpty(AppSettings.config.gdriveFolderId))
                    startActivity(new Intent(getContext(), DriveSelectFolderActivity.class));
        });

        gdriveFolderButton.setOnClickListener((view) ->
                startActivity(new Intent(getContext(), DriveSelectFolderActivity.class)));

        backupButton.setOnClickListener((view) ->
                AppHelper.showToast(null, (AppHelper.exportDatabase(context)
                        ? "Backup criado com sucesso :)"
                        : "Problemas ao criar Backup :(")));
    }

    private void loadSwitches() {
        try {
            quantidadeSwitch.setChecked(AppSettings.config.fractionalQuantityEnabled);
            pesquisaSwitch.setChecked(AppSettings.config.searchCountEnabled);
            gdriveSwitch.setChecked(AppSettings.config.gdriveEnabled);
        } catch (Exception ex) {
            AppHelper.logError("ConfigFragment", ex, getActivity());
        }
    }

    private void showMaintenanceDialog() {
        try {
            // Built on the current activity and not cancelable, so only the Cancelar button closes
            // it. Confirmar leaves it open, so more statements can be entered.
            AlertDialog.Builder builder = new AlertDialog.Builder(Application.getCurrentActivity());
            View view = Application.getCurrentActivity().getLayoutInflater().inflate(R.layout.config_layout_janela_manutencao_dialog, null);
            builder.setView(view);
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();

            EditText sqlEdit = (EditText) view.findViewById(R.id.dialog_janela_manutencao_edt_sql);
            Button btnCancelar = (Button) view.findViewById(R.id.dialog_janela_manutencao_btn_cancelar);
            Button btnConfirmar = (Button) view.findViewById(R.id.dialog_janela_manutencao_btn_confirmar);

            btnCancelar.setOnClickListener((v) -> {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
            });

            btnConfirmar.setOnClickListener((v) -> {
                String sql = AppHelper.defaultIfEmpty(sqlEdit.getText().toString(), "");

                runSql(sql);
            });

            dialog.show();
        } catch (Exception ex) {
            AppHelper.logError("ConfigFragment", ex, getActivity());
        }
    }

    // Thirty taps on the general group open the hidden maintenance console
    private void onTitleTap() {
        try {
            tapCount++;

            // The count is compared for equality and reset right after the dialog opens, so every
            // further thirty taps open it again.
            if (tapCount == 30) {
                showMaintenanceDialog();

                tapCount = 0;
            }
        } catch (Exception ex) {
            AppHelper.logError("ConfigFragment", ex, getActivity());
        }
    }
}
