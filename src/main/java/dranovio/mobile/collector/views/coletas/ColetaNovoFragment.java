/*
 * Shows and edits one Coleta, held in a static field that newInstance sets. It displays a header,
 * the Coleta's ColetaItem rows from the ActiveAndroid database (newest first), and floating
 * buttons to edit, collect, delete, finalize and export. onCreateView binds the views, attaches
 * listeners and then runs setupAdapter, which fills the header and loads the items. The status
 * starts unsaved (id 0, shown as "Novo"), becomes INICIADO when the editor or reader is first
 * opened, and becomes FINALIZADO when finalized; export is refused while the status is INICIADO or
 * EXPORTADO. Child activities report back through onActivityResult using request codes 1, 2 and 3,
 * and each OK result reloads the Coleta by id.
 */
package dranovio.mobile.collector.views.coletas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.adapters.binding.BindingAdapter;
import com.adapters.binding.ViewBinder;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import org.joda.time.DateTime;

import java.util.ArrayList;
import java.util.List;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.util.SqlClauses;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.Application;
import dranovio.mobile.collector.controllers.DataTransfer;
import dranovio.mobile.collector.controllers.DataTransfer.SyncStatus;
import dranovio.mobile.collector.googleDrive.DriveCreateFileActivity;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.ColetaItem;
import dranovio.mobile.collector.views.activities.ColetaEditDialogActivity;
import dranovio.mobile.collector.views.activities.LeitorDialogActivity;
import dranovio.mobile.collector.views.activities.MainActivity;

public class ColetaNovoFragment extends Fragment {

    /**
     * Static, so newInstance can set it before the fragment exists and the static ExportColetaTask
     * can read it. All instances share this one reference, and it is replaced by reloaded copies
     * after child activities return or after a delete.
     */
    private static Coleta coleta;
    /**
     * Captured in onCreateView and used by exportToDrive and by ExportColetaTask.showResult, which
     * has no fragment reference.
     */
    private static Activity activity;
    private View rootView;
    private TextView tipoText;
    /**
     * Static so ExportColetaTask can show the new status after a local export.
     */
    private static TextView statusText;
    private ImageButton dataButton;
    private TextView dataDateText;
    private TextView descriptionText;
    private ImageButton editButton;
    private LinearLayout dataGroup;
    private LinearLayout searchGroup;
    private TextView searchCodeText;
    private TextView searchUnitText;
    private TextView searchNameText;
    private LinearLayout conferenceGroup;
    private TextView keyText;
    private TextView modelText;
    private TextView serieText;
    private TextView numeroText;
    private TextView cnpjText;
    private TextView emitenteText;
    private ListView itemList;
    private FloatingActionMenu fabMenu;
    private FloatingActionButton fabFinalizar;
    private FloatingActionButton fabExportar;
    private FloatingActionButton fabEditar;
    private FloatingActionButton fabCollect;
    private FloatingActionButton fabDelete;
    /**
     * Backs the list view. Positions here match row positions, which deleteItem relies on when it
     * removes by index. loadItems replaces this object with each query result.
     */
    private List<ColetaItem> items = new ArrayList<>();
    private ViewBinder<ColetaItem> itemBinder;
    private BindingAdapter listAdapter;

    /**
     * The Coleta is passed through the static field, not an arguments bundle, so it must be set
     * before the new fragment's view is created.
     */
    public static ColetaNovoFragment newInstance(Coleta coleta) {
        ColetaNovoFragment.coleta = coleta;
        return new ColetaNovoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_coleta_novo, container, false);
        activity = getActivity();

        // The order matters: setListeners and setupAdapter dereference the fields that bindViews
        // assigns.
        bindViews();
        setListeners();
        setupAdapter();

        return rootView;
    }

    private void bindViews() {
        tipoText = (TextView) rootView.findViewById(R.id.coleta_nova_tv_tipo);
        statusText = (TextView) rootView.findViewById(R.id.coleta_nova_tv_status);
        dataButton = (ImageButton) rootView.findViewById(R.id.coleta_novo_btn_dados);
        dataDateText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_datahora);
        descriptionText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_descricao);
        editButton = (ImageButton) rootView.findViewById(R.id.coleta_novo_btn_editar);
        dataGroup = (LinearLayout) rootView.findViewById(R.id.coleta_novo_grp_dados);
        searchGroup = (LinearLayout) rootView.findViewById(R.id.coleta_novo_grp_dados_pesquisa);
        searchCodeText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_pesquisa_codigo);
        searchUnitText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_pesquisa_unidade);
        searchNameText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_pesquisa_nome);
        conferenceGroup = (LinearLayout) rootView.findViewById(R.id.coleta_novo_grp_dados_conferencia);
        keyText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_conferencia_chave);
        modelText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_conferencia_modelo);
        serieText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_conferencia_serie);
        numeroText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_conferencia_numero);
        cnpjText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_conferencia_cnpj);
        emitenteText = (TextView) rootView.findViewById(R.id.coleta_novo_tv_dados_conferencia_emitente);
        itemList = (ListView) rootView.findViewById(R.id.coleta_novo_lv_itens);
        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.coleta_novo_menu_fab);
        fabExportar = (FloatingActionButton) rootView.findViewById(R.id.coleta_novo_fab_exportar);
        fabFinalizar = (FloatingActionButton) rootView.findViewById(R.id.coleta_novo_fab_finalizar);
        fabEditar = (FloatingActionButton) rootView.findViewById(R.id.coleta_novo_fab_editar);
        fabDelete = (FloatingActionButton) rootView.findViewById(R.id.coleta_novo_fab_excluir);
        fabCollect = (FloatingActionButton) rootView.findViewById(R.id.coleta_novo_fab_coletar);
    }

    private void setListeners() {
        dataButton.setOnClickListener((view) -> toggleDataGroup());

        editButton.setOnClickListener((view) -> openEditor());

        itemList.setOnItemClickListener((adapterView, view, i, l) -> showItemMenu(adapterView, view, i));

        fabExportar.setOnClickListener((view) -> exportColeta());
        fabFinalizar.setOnClickListener((view) -> finalizeColeta());
        // The edit button in the floating menu only shows a toast. Editing is reached through
        // editButton in the header instead.
        fabEditar.setOnClickListener((view) -> showUnimplementedMessage());
        fabDelete.setOnClickListener((view) -> deleteColeta());
        fabCollect.setOnClickListener((view) -> openCollector());
    }

    private void showUnimplementedMessage() {
        AppHelper.showToast(getActivity(), "Funcionalidade ainda não implementada :(");
    }

    private void setupAdapter() {
        try {
            // With no Coleta there is nothing to show, so the list screen replaces this fragment
            // before any field of coleta is read.
            if (coleta == null) {
                MainActivity.replaceFragment(new ColetasFragment(), "ColetasFragment");
                return;
            }

            // INVENTARIO has no detail group (toggleDataGroup returns for it), so its expand
            // button is hidden.
            if (coleta.type == Coleta.ColetaType.INVENTARIO)
                dataButton.setVisibility(View.GONE);

            // These are the column headers: PESQUISA shows the price header, and every other type
            // shows the quantity header.
            if (coleta.type == Coleta.ColetaType.PESQUISA) {
                rootView.findViewById(R.id.coleta_novo_tv_preço).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.coleta_novo_tv_quantidade).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.coleta_novo_tv_quantidade).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.coleta_novo_tv_preço).setVisibility(View.GONE);
            }

            fillHeader();

            // Each bind maps a view id in the item layout to a function of (item, position).
            // setupAdapter builds a new binder and adapter each time it runs, including after
            // deleteColeta.
            itemBinder = new ViewBinder<>();

            itemBinder.bind(R.id.coleta_novo_item_lista_tv_codigo, (item, position) -> item.code);

            // Fractional quantities are shown with three decimals
            (AppSettings.config.fractionalQuantityEnabled ?
                    itemBinder.bind(R.id.coleta_novo_item_lista_tv_quantidade, (item, position) -> {
                        // The setting is read once, when setupAdapter runs. A change made in
                        // ConfigFragment therefore applies the next time this screen is set up. A
                        // zero quantity maps to null instead of a formatted zero.
                        if (item.quantity == 0)
                            return null;

                        return AppHelper.formatCurrency(item.quantity, 3);
                    }) :
                    itemBinder.bind(R.id.coleta_novo_item_lista_tv_quantidade, (item, position) -> {
                        if (item.quantity == 0)
                            return null;

                        return AppHelper.formatInteger(item.quantity);
                    })).setVisibility(View.GONE);

            itemBinder.bind(R.id.coleta_novo_item_lista_tv_preco, (item, position) -> {
                // A zero price maps to null, the same way a zero quantity does.
                if (item.price == 0)
                    return null;

                return AppHelper.formatCurrency(item.price);
            }).setVisibility(View.GONE);

            itemBinder.bind(R.id.coleta_novo_item_lista_tv_produto, (item, position) -> item.description);

            itemBinder.bind(R.id.coleta_novo_item_lista_tv_outros, (item, position) -> {
                // Builds one line from serial, batch and expiry. For example, "A1", "" and "X"
                // give "A1  X"; replacing the double space gives "A1 X", and the final replace
                // gives "A1 | X". If all three are empty, trim leaves "", which returns null.
                String outros = (item.serial + " " + item.batch + " " + item.expiry).trim().replace("  ", " ").replace(" ", " | ");
                return TextUtils.isEmpty(outros) ? null : outros;
            }).setVisibility(View.GONE);

            // The adapter starts with the current items list. loadItems then hands it each new
            // list through setItems.
            listAdapter = new BindingAdapter<>(getContext(), (ArrayList<ColetaItem>) items, R.layout.coleta_novo_layout_item, itemBinder);
            itemList.setAdapter(listAdapter);

            // loadItems runs last, so that both the header and the adapter already exist.
            loadItems();
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void fillHeader() {
        try {
            if (TextUtils.isEmpty(coleta.description)) {
                // The default description counts the Coletas of the same type already stored and
                // adds 1. With four stored, it becomes the type label followed by 5. The value is
                // only set in memory until the Coleta is saved.
                long count = new Select().from(Coleta.class).where(SqlClauses.whereEquals("Tipo"), coleta.type).execute().size() + 1;
                coleta.description = coleta.type.getLabel() + count;
            }

            tipoText.setText(coleta.type.getLabel());
            // An id of 0 means the Coleta was never saved, so it has no meaningful status yet.
            statusText.setText((coleta.getSafeId() == 0 ? "Novo" : coleta.status.getLabel()));
            dataDateText.setText(new DateTime(coleta.dateTime).toString("dd/MM/yyyy HH:mm"));
            descriptionText.setText(coleta.description);

            searchCodeText.setText(coleta.competitorCode);
            searchUnitText.setText(coleta.competitorUnit);
            searchNameText.setText(coleta.competitorName);

            // TextUtils.isEmpty covers both null and "", which show blank. Any other key goes
            // through lastChars with a limit of 30.
            keyText.setText(TextUtils.isEmpty(coleta.invoiceKey) ? "" : AppHelper.lastChars(coleta.invoiceKey, 30));
            modelText.setText(coleta.invoiceModel);
            serieText.setText(coleta.invoiceSeries);
            numeroText.setText(coleta.invoiceNumber);
            cnpjText.setText(coleta.invoiceCnpj);
            emitenteText.setText(coleta.invoiceName);
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void loadItems() {
        try {
            // Selects the rows whose Coleta column equals this Coleta's id, in descending Id
            // order, so the newest item appears at the top.
            items = new Select()
                    .from(ColetaItem.class)
                    .where(SqlClauses.whereEquals("Coleta"), coleta.getSafeId())
                    .orderBy(SqlClauses.orderDescending("Id"))
                    .execute();

            // Replacing the adapter's list together with the field keeps row positions and items
            // indexes in step.
            listAdapter.setItems((ArrayList<ColetaItem>) items);
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void toggleDataGroup() {
        try {
            LinearLayout targetGroup;

            // Only PESQUISA and CONFERENCIA have a detail group to expand. Any other type leaves
            // without animating.
            switch (coleta.type) {
                case PESQUISA:
                    targetGroup = searchGroup;
                    break;
                case CONFERENCIA:
                    targetGroup = conferenceGroup;
                    break;
                default:
                    return;
            }

            float initialScale;
            float finalScale;
            boolean shown;

            // The direction comes from the current visibility. A GONE group grows from 0 to 1 and
            // counts as shown; a visible group shrinks from 1 to 0.
            if (targetGroup.getVisibility() == View.GONE) {
                initialScale = 0f;
                finalScale = 1f;
                shown = true;
            } else {
                initialScale = 1f;
                finalScale = 0f;
                shown = false;
            }

            // Only the vertical scale changes. The animation runs on the dataGroup container,
            // while visibility is switched on targetGroup.
            ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 1f, initialScale, finalScale);
            // Without fill-after the view returns to its normal size when the animation ends.
            // Hiding therefore depends on onAnimationEnd setting GONE.
            scaleAnimation.setFillAfter(false);
            scaleAnimation.setDuration(300);
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The group must be visible for the grow animation to show anything. When
                    // shrinking it is already visible.
                    targetGroup.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The arrow icon points up while the group is shown and down once it is hidden
                    // again.
                    if (shown)
                        dataButton.setImageResource(R.drawable.ic_black_double_up);
                    else {
                        targetGroup.setVisibility(View.GONE);
                        dataButton.setImageResource(R.drawable.ic_black_double_down);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            dataGroup.startAnimation(scaleAnimation);
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    // region Item Options
    private void showItemMenu(AdapterView<?> parent, View view, int position) {
        try {
            // The popup is anchored to the tapped row. Only item id 1 ("Excluir Item") is added to
            // the menu.
            PopupMenu popupMenu = new PopupMenu(getActivity(), view, Gravity.RIGHT);
            popupMenu.getMenu().add(Menu.NONE, 1, 1, "Excluir Item");
            // Returning true marks the selection as handled; unknown ids return false.
            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case 1:
                        deleteItem(position);
                        break;
                    case 2:
                        onItemOptionSelected(position);
                        break;
                    default:
                        return false;
                }

                return true;
            });

            popupMenu.show();

        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void onItemOptionSelected(int position) {
        try {
            showUnimplementedMessage();
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void deleteItem(int position) {
        try {
            // The helper builds the dialog with the "Não" negative button, and the "Sim" action is
            // attached here.
            AlertDialog alertDialog = AppHelper.createQuestionDialog(getActivity(), "Coleta", "Deseja excluir este item da Coleta?", true, "Não");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", (dialog, which) -> {
                // The database row is deleted first, then the same index is removed from items,
                // and the adapter is refreshed with the shortened list.
                items.get(position).delete();
                items.remove(position);

                listAdapter.setItems((ArrayList<ColetaItem>) items);

                // Deleting any item sends a FINALIZADO or EXPORTADO Coleta back to INICIADO and
                // saves it, so it must be finalized again before it can be exported.
                if (coleta.status != Coleta.ColetaStatus.INICIADO) {
                    coleta.status = Coleta.ColetaStatus.INICIADO;
                    coleta.save();
                    statusText.setText(coleta.status.getLabel());
                }
            });

            alertDialog.show();
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }
    // endregion

    private void openEditor() {
        try {
            // An unsaved Coleta is saved as INICIADO first so it gets a real id, which the editor
            // receives under "COLETA_ID". Request code 2 is handled in onActivityResult.
            if (coleta.getSafeId() == 0) {
                coleta.status = Coleta.ColetaStatus.INICIADO;
                coleta.save();
                statusText.setText(coleta.status.getLabel());
            }

            Intent intent = new Intent(getActivity(), ColetaEditDialogActivity.class);
            intent.putExtra("COLETA_ID", coleta.getSafeId());
            startActivityForResult(intent, 2);
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void openCollector() {
        try {
            // Same first save as openEditor, so the reader gets a real id. Request code 1 reloads
            // both the header and the items.
            if (coleta.getSafeId() == 0) {
                coleta.status = Coleta.ColetaStatus.INICIADO;
                coleta.save();
                statusText.setText(coleta.status.getLabel());
            }

            Intent intent = new Intent(getActivity(), LeitorDialogActivity.class);
            intent.putExtra("COLETA_ID", coleta.getSafeId());
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void deleteColeta() {
        try {
            // Without an id there is no stored row to delete.
            if (coleta.getSafeId() == 0) {
                AppHelper.showToast(getActivity(), "Não há o que excluir, pois a coleta ainda não foi iniciada :)");
                return;
            }

            AlertDialog alertDialog = AppHelper.createQuestionDialog(getActivity(), "Coleta", "Deseja excluir a coleta e todos seus itens?", true, "Não");

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Sim", (dialog, which) -> {
                // The type is kept so the replacement is a fresh, unsaved Coleta of the same type.
                // setupAdapter then gives it a new default description and an empty item list.
                Coleta.ColetaType type = coleta.type;
                coleta.delete();

                coleta = new Coleta();
                coleta.type = type;

                setupAdapter();
            });

            alertDialog.show();
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void finalizeColeta() {
        try {
            // The checks run in order: not yet saved, then no items, then status not INICIADO.
            // Only an INICIADO Coleta that has items is moved to FINALIZADO.
            if (coleta.getSafeId() == 0) {
                AppHelper.showToast(getActivity(), "Não há o que finalizar, pois a coleta ainda não foi iniciada :)");
                return;
            }

            if (coleta.getItems().size() == 0) {
                AppHelper.showToast(getActivity(), "Não há o que finalizar, pois não existe itens coletados :(");
                return;
            }

            if (coleta.status != Coleta.ColetaStatus.INICIADO) {
                AppHelper.showToast(getActivity(), "A coleta já foi finalizada :)");
                return;
            }

            coleta.status = Coleta.ColetaStatus.FINALIZADO;
            coleta.save();
            statusText.setText(coleta.status.getLabel());

            AppHelper.showToast(getActivity(), "Coleta finalizada com sucesso :)");
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void exportColeta() {
        try {
            // Any status other than INICIADO or EXPORTADO goes on to export.
            if (coleta.status == Coleta.ColetaStatus.INICIADO) {
                AppHelper.showToast(getActivity(), "A coleta precisa ser finalizada para poder ser exportada :)");
                return;
            }

            if (coleta.status == Coleta.ColetaStatus.EXPORTADO) {
                AppHelper.showToast(getActivity(), "A coleta já foi exportada :)");
                return;
            }

            // If requestPermission returns false, the export stops here and the button has to be
            // pressed again.
            if (!AppHelper.requestPermission(null, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                return;

            // The gdriveEnabled setting chooses between the Drive activity and a local
            // ExportColetaTask that gets this Coleta as its only parameter.
            if (AppSettings.config.gdriveEnabled)
                exportToDrive();
            else
                new ExportColetaTask().execute(coleta);
        } catch (Exception ex) {
            AppHelper.logError("ColetaNovoFragment", ex, getActivity());
        }
    }

    private void exportToDrive() {
        ArrayList<String> coletas = new ArrayList<>();
        // The Drive activity takes a list of ids as strings under "intent_extras_coletas", here
        // with one entry. The result comes back as request code 3.
        coletas.add(coleta.getSafeId() + "");

        Intent intent = new Intent(activity, DriveCreateFileActivity.class);
        intent.putExtra("intent_extras_coletas", coletas);

        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 2 is the editor, which changes header data only; 1 is the reader, which
        // also adds items; 3 is the Drive export. A result other than OK leaves the screen
        // unchanged.
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    coleta = Coleta.load(Coleta.class, coleta.getSafeId());
                    fillHeader();
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    coleta = Coleta.load(Coleta.class, coleta.getSafeId());
                    fillHeader();
                    loadItems();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // Reloading picks up the status stored during the Drive export before the
                    // label is refreshed.
                    coleta = Coleta.load(Coleta.class, coleta.getSafeId());
                    AppHelper.showAlert(activity, "Scanner App", "Coleta exportada com sucesso :)", AppHelper.AlertType.SUCESS);
                    statusText.setText(coleta.status.getLabel());
                }
                break;
        }
    }

    /**
     * A static nested task, so it reaches the screen only through the outer static fields.
     * onPreExecute and onPostExecute run on the UI thread, while doInBackground runs export off
     * it.
     */
    public static class ExportColetaTask extends AsyncTask {
        ProgressDialog progressDialog;

        protected SyncStatus export(Object... params) {
            // The result starts as SUCESSO, so an empty parameter list reports success. The loop
            // stops at the first ERRO, and otherwise returns the last Coleta's result.
            SyncStatus result = SyncStatus.SUCESSO;

            try {
                DataTransfer dt = new DataTransfer();

                dt.initDirectory();

                for (Object param : params) {
                    result = dt.exportColeta((Coleta) param);

                    if (result == SyncStatus.ERRO)
                        break;
                }
            } catch (Exception ex) {
                result = SyncStatus.ERRO;
                // When the exception wraps a cause, the cause's message is reported; otherwise the
                // exception's own message is.
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                result.setErrorMessage(cause.getMessage());
            } finally {
                // Failures while recording the error still return the current result
                return result;
            }
        }

        protected void showResult(SyncStatus result) {
            // The progress dialog opened in onPreExecute is closed before either alert appears.
            progressDialog.dismiss();

            if (result == SyncStatus.SUCESSO) {
                AppHelper.showAlert(activity, "Scanner App", "Coleta exportada com sucesso :)", AppHelper.AlertType.SUCESS);
                // The label is read from the static coleta held for the fragment.
                statusText.setText(coleta.status.getLabel());
            } else
                AppHelper.showAlert(activity, "Scanner App", result.getDescription() + ": " + result.getErrorMessage(), AppHelper.AlertType.ERROR);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is attached to Application.getCurrentActivity rather than a stored
            // fragment or activity.
            progressDialog = ProgressDialog.show(Application.getCurrentActivity(), "Exportando coleta", "Aguarde...");
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return export(params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((SyncStatus) o);
        }
    }
}
