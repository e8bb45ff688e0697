/*
 * Shows a searchable list in a dialog-style screen and returns the id of the row the user picks.
 * The caller's intent extra chooses the list: competitors for the PESQUISA type or invoices for
 * CONFERENCIA, and any other type closes the screen as canceled. onCreate binds the views, then
 * wires the listeners, then loads rows from the database into a BindingAdapter whose ItemFilter
 * narrows the list as the query text changes. Tapping a row stores its id in selectedId, and
 * finishWithResult sends the type code and that id back through the launching intent.
 */
package dranovio.mobile.collector.views.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.adapters.binding.BindingAdapter;
import com.adapters.binding.ViewBinder;
import com.adapters.binding.filters.ItemFilter;
import com.activeandroid.query.Select;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.util.SqlClauses;
import dranovio.mobile.collector.models.database.Coleta.ColetaType;
import dranovio.mobile.collector.models.database.Concorrente;
import dranovio.mobile.collector.models.database.NotaFiscal;

public class PesquisaDialogActivity extends AppCompatActivity {
    private TextView textViewTitulo;
    private SearchView searchView;
    private ListView listView;
    private FloatingActionButton fab;
    private Button btnCancel;

    /**
     * Stays INVENTARIO when the launching intent has no extras, which loadItems treats as an
     * unsupported type and closes as canceled.
     */
    private ColetaType collectionType = ColetaType.INVENTARIO;
    /**
     * Remains 0 unless a row is tapped, so a canceled result still carries PESQUISA_ID 0.
     */
    private long selectedId = 0L;
    /**
     * Raw type because it holds either a Concorrente or a NotaFiscal adapter, chosen in loadItems;
     * it is null until loadItems reaches one of those two branches.
     */
    private BindingAdapter adapter;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout;
     * setupListeners and loadItems both rely on these fields being set.
     */
    private void bindViews() {
        textViewTitulo = (TextView) findViewById(R.id.pesquisa_dialog_tv_titulo);
        searchView = (SearchView) findViewById(R.id.pesquisa_dialog_sv);
        listView = (ListView) findViewById(R.id.pesquisa_dialog_lv);
        btnCancel = (Button) findViewById(R.id.pesquisa_dialog_btn_cancelar);
        fab = (FloatingActionButton) findViewById(R.id.pesquisa_dialog_fab);
    }

    /**
     * The cast must match the element type loadItems put in the adapter, which holds while
     * collectionType is unchanged after loading. If the cast or lookup throws, the error is logged
     * and the dialog stays open.
     */
    private void onItemSelected(AdapterView<?> adapterView, int position) {
        try {
            if (collectionType == ColetaType.PESQUISA) {
                Concorrente concorrente = (Concorrente) adapterView.getItemAtPosition(position);
                selectedId = concorrente.getId();
            } else if (collectionType == ColetaType.CONFERENCIA) {
                NotaFiscal notaFiscal = (NotaFiscal)adapterView.getItemAtPosition(position);
                selectedId = notaFiscal.getId();
            }
            finishWithResult(false);
        } catch (Exception ex) {
            AppHelper.logError(this.getLocalClassName(), ex, null);
        }
    }

    /**
     * Reuses the launching intent as the result, so any extras the caller sent come back along
     * with the two written here. Example: cancel before any tap returns RESULT_CANCELED with
     * PESQUISA_ID 0.
     */
    private void finishWithResult(boolean cancel) {
        Intent data = this.getIntent();
        data.putExtra("PESQUISA_TYPE", collectionType.getCode());
        data.putExtra("PESQUISA_ID", selectedId);
        this.setResult(cancel ? RESULT_CANCELED : RESULT_OK, data);
        finish();
    }

    private void setupListeners() {
        fab.setOnClickListener((View v) -> {
            AppHelper.showToast(PesquisaDialogActivity.this, "Funcionalidade não implementada :(");
        });

        btnCancel.setOnClickListener((View v) -> {
            finishWithResult(true);
        });

        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            onItemSelected(adapterView, position);
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs the adapter's ItemFilter on every keystroke; returning false leaves the
                // SearchView's default handling in place.
                adapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting adds nothing, since the list is already filtered as the text changes.
                return false;
            }
        });
    }

    private void loadItems() {
        try {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // The extra is used as an index into values(), so it must follow the enum's
                // declaration order. An out-of-range value throws, and the catch below logs it and
                // closes the dialog as canceled.
                collectionType = ColetaType.values()[extras.getInt("PESQUISA_TYPE", 0)];
            }

            if (collectionType == ColetaType.PESQUISA) {
                textViewTitulo.setText("Selecione o Concorrente");
                searchView.setQueryHint("código ou nome...");
                // Rows with a null Nome are excluded, so the filter below can call
                // name.toLowerCase().
                List<Concorrente> concorrentes = new Select().from(Concorrente.class).orderBy(SqlClauses.orderAscending("Nome")).where(SqlClauses.whereNotNull("Nome")).execute();
                ViewBinder<Concorrente> binder = new ViewBinder<>();
                binder.bind(R.id.pesquisa_item_lista_txt1, (concorrente, position) -> concorrente.code + " | " + concorrente.unit);
                binder.bind(R.id.pesquisa_item_lista_txt2, (concorrente, position) -> concorrente.name);
                // The third line is not used for competitors, so it is hidden and its text is
                // null.
                binder.bind(R.id.pesquisa_item_lista_txt3, (concorrente, position) -> null).setVisibility(View.GONE);
                // The cast requires execute() to return an ArrayList; any other list type throws,
                // and the catch closes the dialog.
                adapter = new BindingAdapter<>(this, (ArrayList<Concorrente>) concorrentes, R.layout.pesquisa_layout_item, binder);
                listView.setAdapter(adapter);
                // Case-insensitive substring match on name or code. For query "ab", a row with
                // code "XAB1" is kept because "xab1" contains "ab"; an empty query keeps every
                // row, since any string contains the empty string.
                adapter.setFilter(new ItemFilter<Concorrente>() {
                    @Override
                    public ArrayList filter(String constraint, ArrayList<Concorrente> values) {
                        return Lists.newArrayList(
                                Iterables.filter(values, concorrente -> concorrente.name.toLowerCase().contains(constraint.toLowerCase())
                                                                        || concorrente.code.toLowerCase().contains(constraint.toLowerCase())));
                    }
                });
            } else if (collectionType == ColetaType.CONFERENCIA) {
                textViewTitulo.setText("Selecione a Nota Fiscal");
                searchView.setQueryHint("chave, número ou emitente...");
                // Sorted by issuer, then unit, then number. Rows with a null Chave are excluded,
                // so the filter below can read key.
                List<NotaFiscal> notasFiscais = new Select().from(NotaFiscal.class).orderBy(SqlClauses.orderAscending("EmitenteNome")
                        + ", " + SqlClauses.orderAscending("Unidade") + ", " + SqlClauses.orderAscending("Numero"))
                        .where(SqlClauses.whereNotNull("Chave")).execute();
                ViewBinder<NotaFiscal> binder = new ViewBinder<>();
                binder.bind(R.id.pesquisa_item_lista_txt1, (notaFiscal, position) -> notaFiscal.model + " | " + notaFiscal.unit + " | " + notaFiscal.number);
                binder.bind(R.id.pesquisa_item_lista_txt2, (notaFiscal, position) -> notaFiscal.issuerName);
                binder.bind(R.id.pesquisa_item_lista_txt3, (notaFiscal, position) -> notaFiscal.key);
                adapter = new BindingAdapter<>(PesquisaDialogActivity.this, (ArrayList<NotaFiscal>) notasFiscais, R.layout.pesquisa_layout_item, binder);
                listView.setAdapter(adapter);
                // Same case-insensitive substring rule as for competitors, applied to key, number
                // and issuer name; a row is kept if any one of the three matches.
                adapter.setFilter(new ItemFilter<NotaFiscal>() {
                    @Override
                    public ArrayList filter(String constraint, ArrayList<NotaFiscal> values) {
                        return Lists.newArrayList(
                                Iterables.filter(values, notaFiscal -> notaFiscal.key.toLowerCase().contains(constraint.toLowerCase())
                                        || notaFiscal.number.toLowerCase().contains(constraint.toLowerCase())
                                        || notaFiscal.issuerName.toLowerCase().contains(constraint.toLowerCase())));
                    }
                });
            } else {
                // Reached for INVENTARIO, which is also the value when no extras were passed: no
                // list applies, so the dialog closes as canceled.
                finishWithResult(true);
            }
        } catch (Exception ex) {
            AppHelper.logError(this.getLocalClassName(), ex, null);
            // With no list loaded there is nothing to search or pick.
            finishWithResult(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView, because requesting a window feature after the content
        // is set throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it, so it ends through the cancel button, a row
        // tap, or the back key, which finishes with the default canceled result and none of the
        // extras set here.
        this.setFinishOnTouchOutside(false);

        setContentView(R.layout.activity_dialog_pesquisa);

        // bindViews comes first since both later calls read the view fields; the search listener
        // reads adapter only when the text changes, after loadItems has set it.
        bindViews();
        setupListeners();
        loadItems();
    }
}
