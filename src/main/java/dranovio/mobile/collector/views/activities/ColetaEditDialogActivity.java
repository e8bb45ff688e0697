/*
 * Shows a dialog-style screen for editing one stored Coleta record, picked by the "COLETA_ID"
 * extra. onCreate binds the views, wires the buttons and then loads the record, showing the
 * competitor group or the invoice group according to its type. Either search button opens
 * PesquisaDialogActivity, and an id returned in onActivityResult refills that type's fields from a
 * Concorrente or NotaFiscal. Confirm validates the input, writes every field back, marks the
 * record INICIADO and saves it. Cancel, or a record that cannot be loaded, ends the screen with
 * RESULT_CANCELED.
 */
package dranovio.mobile.collector.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.Concorrente;
import dranovio.mobile.collector.models.database.NotaFiscal;

public class ColetaEditDialogActivity extends AppCompatActivity {

    /**
     * Tags the search dialog launch so onActivityResult can recognise its result.
     */
    private static final int REQUEST_PESQUISA_CODE = 3;

    /**
     * Record under edit, shared by saving, searching and result handling; set only in
     * populateFields, and the activity finishes at once if it stays null.
     */
    private Coleta coleta;

    private TextView titleText;

    private LinearLayout searchGroup;
    private LinearLayout conferenceGroup;

    private EditText descriptionEdit;

    private EditText competitorCodeEdit;
    private EditText competitorUnitEdit;
    private EditText competitorNameEdit;

    private EditText accessKeyEdit;
    private EditText modelEdit;
    private EditText serieEdit;
    private EditText numberEdit;
    private EditText emitterCnpjEdit;
    private EditText emitterNameEdit;

    private ImageButton searchButton;
    private ImageButton conferenceButton;
    private Button cancelButton;
    private Button confirmButton;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content, so this call has
        // to come first.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Stops a tap outside the dialog from dismissing it, so the user leaves through cancel,
        // confirm or back.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_dialog_coleta_edit);

        // Order matters: the listeners and populateFields use fields that bindViews assigns.
        bindViews();
        setListeners();
        populateFields();
    }

    private void bindViews() {
        titleText = findViewById(R.id.dialog_coleta_edit_tv_titulo);

        searchGroup = findViewById(R.id.dialog_coleta_edit_grp_pesquisa);
        conferenceGroup = findViewById(R.id.dialog_coleta_edit_grp_conferencia);

        descriptionEdit = findViewById(R.id.dialog_coleta_edit_edt_descricao);

        competitorCodeEdit = findViewById(R.id.dialog_coleta_edit_edt_concorrente_codigo);
        competitorUnitEdit = findViewById(R.id.dialog_coleta_edit_edt_concorrente_unidade);
        competitorNameEdit = findViewById(R.id.dialog_coleta_edit_edt_concorrente_nome);

        accessKeyEdit = findViewById(R.id.dialog_coleta_edit_edt_conferencia_chave);
        modelEdit = findViewById(R.id.dialog_coleta_edit_edt_conferencia_modelo);
        serieEdit = findViewById(R.id.dialog_coleta_edit_edt_conferencia_serie);
        numberEdit = findViewById(R.id.dialog_coleta_edit_edt_conferencia_numero);
        emitterCnpjEdit = findViewById(R.id.dialog_coleta_edit_edt_conferencia_emitente_cnpj);
        emitterNameEdit = findViewById(R.id.dialog_coleta_edit_edt_conferencia_emitente_nome);

        searchButton = findViewById(R.id.dialog_coleta_edit_btn_concorrente_pesquisar);
        conferenceButton = findViewById(R.id.dialog_coleta_edit_btn_conferencia_pesquisar);
        cancelButton = findViewById(R.id.dialog_coleta_edit_btn_cancelar);
        confirmButton = findViewById(R.id.dialog_coleta_edit_btn_confirmar);
    }

    private void setListeners() {
        searchButton.setOnClickListener(v -> openSearch());
        conferenceButton.setOnClickListener(v -> openSearch());
        cancelButton.setOnClickListener(v -> finishWithResult(true));
        confirmButton.setOnClickListener(v -> saveColeta());
    }

    private void populateFields() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing extra gives id 0, which is still passed to load.
            long coletaId = extras.getLong("COLETA_ID", 0L);
            coleta = Coleta.load(Coleta.class, coletaId);
        }

        // finish() does not stop onCreate, so the return is what keeps the null record from being
        // read below.
        if (coleta == null) {
            finishWithResult(true);
            return;
        }

        if (coleta.type == Coleta.ColetaType.PESQUISA) {
            titleText.setText("Dados da Coleta - Concorrente");
            searchGroup.setVisibility(View.VISIBLE);
            conferenceGroup.setVisibility(View.GONE);
        }
        else if (coleta.type == Coleta.ColetaType.CONFERENCIA) {
            titleText.setText("Dados da Coleta - Nota Fiscal");
            searchGroup.setVisibility(View.GONE);
            conferenceGroup.setVisibility(View.VISIBLE);
        }
        else {
            searchGroup.setVisibility(View.GONE);
            conferenceGroup.setVisibility(View.GONE);
        }

        // Every field is filled whatever the type, so values in the hidden group come back
        // unchanged through saveColeta.
        descriptionEdit.setText(coleta.description);

        competitorCodeEdit.setText(coleta.competitorCode);
        competitorUnitEdit.setText(coleta.competitorUnit);
        competitorNameEdit.setText(coleta.competitorName);

        accessKeyEdit.setText(coleta.invoiceKey);
        modelEdit.setText(coleta.invoiceModel);
        serieEdit.setText(coleta.invoiceSeries);
        numberEdit.setText(coleta.invoiceNumber);
        emitterCnpjEdit.setText(coleta.invoiceCnpj);
        emitterNameEdit.setText(coleta.invoiceName);
    }

    private void saveColeta() {
        try {
            // Only the description is trimmed, so "  ab " becomes "ab" (length 2) and fails the
            // minimum-length check, while the other fields keep any spaces in their lengths.
            String description = descriptionEdit.getText().toString().trim();

            String competitorCode = competitorCodeEdit.getText().toString();
            String competitorUnit = competitorUnitEdit.getText().toString();
            String competitorName = competitorNameEdit.getText().toString();

            String accessKey = accessKeyEdit.getText().toString();
            String model = modelEdit.getText().toString();
            String series = serieEdit.getText().toString();
            String number = numberEdit.getText().toString();
            String emitterCnpj = emitterCnpjEdit.getText().toString();
            String emitterName = emitterNameEdit.getText().toString();

            // Checks run in order; the first failure flags and focuses its field and returns
            // before anything is changed.
            if (TextUtils.isEmpty(description)) {
                descriptionEdit.setError("Informe uma Descrição para a Coleta");
                descriptionEdit.requestFocus();
                return;
            }

            if (description.length() < 3) {
                descriptionEdit.setError("A Descrição deve conter no mínimo 3 caracteres");
                descriptionEdit.requestFocus();
                return;
            }

            // Invoice access keys have 44 digits
            if (!TextUtils.isEmpty(accessKey) && accessKey.length() != 44) {
                // Only the length is checked, and an empty key skips the check entirely.
                accessKeyEdit.setError("Chave informada não é válida");
                accessKeyEdit.requestFocus();
                return;
            }

            // CNPJ has 14 digits
            if (!TextUtils.isEmpty(emitterCnpj) && emitterCnpj.length() != 14) {
                // An empty CNPJ is accepted, as with the key.
                emitterCnpjEdit.setError("O CNPJ informado não é válido");
                emitterCnpjEdit.requestFocus();
                return;
            }

            // The record is changed only after every check has passed.
            coleta.description = description;

            coleta.competitorCode = competitorCode;
            coleta.competitorUnit = competitorUnit;
            coleta.competitorName = competitorName;

            coleta.invoiceKey = accessKey;
            coleta.invoiceModel = model;
            coleta.invoiceSeries = series;
            coleta.invoiceNumber = number;
            coleta.invoiceCnpj = emitterCnpj;
            coleta.invoiceName = emitterName;

            // Status is set to INICIADO on every save, whatever it was before.
            coleta.status = Coleta.ColetaStatus.INICIADO;
            coleta.save();

            // Returns RESULT_OK together with the launching intent, so the caller gets its own
            // extras back, including COLETA_ID.
            finishWithResult(false);
        }
        catch (Exception ex) {
            // A failure is only logged and the dialog stays open. Changes already copied into the
            // record remain in memory but are not saved.
            AppHelper.logError(this.getLocalClassName(), ex, null);
        }
    }

    private void openSearch() {
        try {
            Intent intent = new Intent(this, PesquisaDialogActivity.class);
            // Passes the record's type code, so the search knows which kind of item to offer.
            intent.putExtra("PESQUISA_TYPE", coleta.type.getCode());
            startActivityForResult(intent, REQUEST_PESQUISA_CODE);
        }
        catch (Exception ex) {
            AppHelper.logError(this.getLocalClassName(), ex, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the search request is handled; any other request code is ignored.
        switch (requestCode) {
            case REQUEST_PESQUISA_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        long pesquisaId = data.getLongExtra("PESQUISA_ID", 0L);
                        // A missing extra defaults to 0, so only positive ids are treated as a
                        // real selection.
                        if (pesquisaId > 0) {
                            loadSelectedRecord(pesquisaId);
                        }
                    }
                }
                break;

        }
    }

    private void loadSelectedRecord(long pesquisaId) {
        try {
            // The id is loaded from the table that matches the record's type. Only that group's
            // fields are overwritten, and nothing is saved until confirm.
            if (coleta.type == Coleta.ColetaType.PESQUISA) {
                Concorrente concorrente = Concorrente.load(Concorrente.class, pesquisaId);
                // A missing row leaves the fields as they were.
                if (concorrente == null) {
                    return;
                }
                competitorCodeEdit.setText(concorrente.code);
                competitorUnitEdit.setText(concorrente.unit);
                competitorNameEdit.setText(concorrente.name);
            }
            else if (coleta.type == Coleta.ColetaType.CONFERENCIA) {
                NotaFiscal notaFiscal = NotaFiscal.load(NotaFiscal.class, pesquisaId);
                if (notaFiscal == null) {
                    return;
                }
                accessKeyEdit.setText(notaFiscal.key);
                modelEdit.setText(notaFiscal.model);
                // The series field takes the invoice's unit value.
                serieEdit.setText(notaFiscal.unit);
                numberEdit.setText(notaFiscal.number);
                emitterCnpjEdit.setText(notaFiscal.issuerCnpj);
                emitterNameEdit.setText(notaFiscal.issuerName);
            }
        }
        catch (Exception ex) {
            AppHelper.logError(this.getLocalClassName(), ex, this);
        }
    }

    private void finishWithResult(boolean isCanceled) {
        // Sends back the launching intent as result data in both cases; only the result code tells
        // cancel apart from save.
        setResult(isCanceled ? RESULT_CANCELED : RESULT_OK, getIntent());
        finish();
    }
}
