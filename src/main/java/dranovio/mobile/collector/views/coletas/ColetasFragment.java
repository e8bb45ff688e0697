/*
 * Shows stored collections (coletas) in a filterable list and lets the user view, delete or export
 * each one. onCreateView binds the views, attaches listeners, then builds the adapters, which
 * restore the last filter values from AppSettings and run the first query. loadColetas writes the
 * spinner and date choices back into AppSettings, queries the database and replaces the static
 * coletas list shown by the static listAdapter. Export goes either to a Drive activity, whose
 * result returns through onActivityResult, or to the background ExportTask, which refreshes the
 * same static list and adapter.
 */
package dranovio.mobile.collector.views.coletas;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Spinner;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.adapters.binding.BindingAdapter;
import com.adapters.binding.ViewBinder;
import com.github.clans.fab.FloatingActionButton;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.List;

import dranovio.mobile.collector.R;
import dranovio.mobile.collector.adapters.ChoiceAdapter;
import dranovio.mobile.collector.adapters.OptionAdapter;
import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.util.DatePickerFragment;
import dranovio.mobile.collector.util.SqlClauses;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.controllers.Application;
import dranovio.mobile.collector.controllers.DataTransfer;
import dranovio.mobile.collector.googleDrive.DriveCreateFileActivity;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.views.activities.MainActivity;

public class ColetasFragment extends Fragment
{
	/**
	 * Static, so it is shared with the static ExportTask and outlives any one fragment instance;
	 * positions in this list match the rows shown by listAdapter.
	 */
	private static List<Coleta> coletas = new ArrayList<>();
	/**
	 * Static for the same reason as coletas: ExportTask calls setItems on it after a successful
	 * export.
	 */
	private static BindingAdapter listAdapter;
	private ViewBinder<Coleta> binder;

	//Components
	private LinearLayout filtersLayout;
	private ImageButton toggleFiltersButton;
	private Spinner typeSpinner;
	private Spinner statusSpinner;
	private TextView startDateText;
	private TextView endDateText;
	private ImageButton filterButton;
	private ListView coletasList;
	private FloatingActionButton newButton;
	private View rootView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_coletas, container, false);
		// The order matters: setListeners and setupAdapters use the fields that bindViews assigns,
		// and setupAdapters runs the first loadColetas, which reads the spinners.
		bindViews();
		setListeners();
		setupAdapters();
		return rootView;
	}

	//region Code

	//region Initialization

	private void bindViews()
	{
		filtersLayout = rootView.findViewById(R.id.coletas_grp_filtros);
		toggleFiltersButton = rootView.findViewById(R.id.coletas_btn_exibir_filtros);
		typeSpinner = rootView.findViewById(R.id.coletas_spn_tipo);
		statusSpinner = rootView.findViewById(R.id.coletas_spn_status);
		startDateText = rootView.findViewById(R.id.coletas_tv_dataInicial);
		endDateText = rootView.findViewById(R.id.coletas_tv_dataFinal);
		filterButton = rootView.findViewById(R.id.coletas_btn_filtrar);
		coletasList = rootView.findViewById(R.id.coletas_lv);
		newButton = rootView.findViewById(R.id.coletas_fab_novo);
	}

	private void setListeners()
	{
		toggleFiltersButton.setOnClickListener(view -> toggleFilters());

		startDateText.setOnClickListener(view -> showDatePicker(view));

		endDateText.setOnClickListener(view -> showDatePicker(view));

		filterButton.setOnClickListener(view -> loadColetas());

		newButton.setOnClickListener(view -> MainActivity.startLicenseCheck());

		coletasList.setOnItemClickListener((parent, view, position, id) -> showItemMenu(parent, view, position));
	}

	private void setupAdapters()
	{
		// The condition reads as (panel visible) != filtersShown. It toggles only when the current
		// visibility differs from the open state that toggleFilters last stored in
		// AppSettings.filtersShown.
		try
		{
			// Restores the filter panel to the last remembered visibility
			if(filtersLayout.getVisibility() != View.GONE != AppSettings.filtersShown)
				toggleFilters();

			// Date texts must hold dd/MM/YYYY strings, because loadColetas parses them with that
			// pattern.
			startDateText.setText(AppSettings.dateFrom);
			endDateText.setText(AppSettings.dateTo);

			ChoiceAdapter typeAdapter = new ChoiceAdapter(getContext(), Coleta.ColetaType.values());
			typeSpinner.setAdapter(typeAdapter);
			// Selecting by ordinal assumes the adapter lists the enum values in declaration order,
			// as passed from values().
			typeSpinner.setSelection(AppSettings.typeFilter.ordinal());

			OptionAdapter statusAdapter = new OptionAdapter(getContext(), Coleta.ColetaStatus.values());
			statusSpinner.setAdapter(statusAdapter);
			statusSpinner.setSelection(AppSettings.statusFilter.ordinal());

			binder = new ViewBinder<>();

			// Each binding maps a row view id to text computed from the Coleta at that row.
			binder.bind(R.id.coletas_item_lista_tv_data, (coleta, position) -> new DateTime(coleta.dateTime).toString("dd/MM"));
			binder.bind(R.id.coletas_item_lista_tv_hora, (coleta, position) -> new DateTime(coleta.dateTime).toString("HH:mm"));
			binder.bind(R.id.coletas_item_lista_tv_id, (coleta, position) -> coleta.getId() + "");
			binder.bind(R.id.coletas_item_lista_tv_tipo, (coleta, position) -> coleta.type.getLabel());
			binder.bind(R.id.coletas_item_lista_tv_status, (coleta, position) -> coleta.status.getLabel());
			binder.bind(R.id.coletas_item_lista_tv_descricao, (coleta, position) -> coleta.description);
			// The binding returned for the volumes field is hidden with View.GONE. A total of 0
			// yields null instead of "0". Otherwise it is formatted with 3 decimals when
			// fractional quantities are enabled and as an integer when they are not.
			binder.bind(R.id.coletas_item_lista_tv_qtd_produtos, (coleta, position) -> coleta.getItems().size() + "");
			(AppSettings.config.fractionalQuantityEnabled ?
				binder.bind(R.id.coletas_item_lista_tv_qtd_volumes, (coleta, position) -> coleta.getTotal() == 0 ? null : AppHelper.formatCurrency(coleta.getTotal(), 3)):
				binder.bind(R.id.coletas_item_lista_tv_qtd_volumes, (coleta, position) -> coleta.getTotal() == 0 ? null : AppHelper.formatInteger(coleta.getTotal()))).setVisibility(View.GONE);

			// The adapter receives the current static list, which may still hold the results of an
			// earlier instance until loadColetas below replaces it.
			listAdapter = new BindingAdapter(getContext(), (ArrayList<Coleta>)coletas, R.layout.coletas_layout_item, binder);
			coletasList.setAdapter(listAdapter);

			loadColetas();
		}
		catch(Exception ex)
		{
			AppHelper.logError(getTag(), ex, getActivity());
		}
	}

	//endregion

	//region UI Utils

	private void confirmDelete(final int position)
	{
		try
		{
			// Deletion touches the database only after the user confirms with "Sim"; "Não" just
			// closes the dialog.
			AlertDialog dialog = AppHelper.createQuestionDialog(getActivity(), "Coleta", "Deseja excluir a coleta e todos seus itens?", true, "Não");
			dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sim", (dialog1, which) ->
			{
				// The database row is deleted first, then the entry at the same position is
				// removed from the list, and setItems redraws the rows.
				coletas.get(position).delete();
				coletas.remove(position);

				listAdapter.setItems((ArrayList<Coleta>)coletas);
			});
			dialog.show();
		}
		catch(Exception ex)
		{
			AppHelper.logError("ColetasFragment", ex, getActivity());
		}
	}

	private void showItemMenu(AdapterView<?> parent, View view, int position)
	{
		try
		{
			final Coleta coleta = coletas.get(position);
			// Menu ids: 1 opens the collection in ColetaNovoFragment, 2 asks to delete it, and 3
			// exports it. Id 3 is added only for FINALIZADO collections.
			PopupMenu popup = new PopupMenu(getActivity(), view, Gravity.RIGHT);
			popup.getMenu().add(Menu.NONE, 1, 1, "Visualizar Coleta");
			popup.getMenu().add(Menu.NONE, 2, 2, "Excluir Coleta");

			if(coleta.status == Coleta.ColetaStatus.FINALIZADO)
				popup.getMenu().add(Menu.NONE, 3, 3, "Exportar Coleta");

			popup.setOnMenuItemClickListener(item ->
			{
				switch(item.getItemId())
				{
					case 1:
						MainActivity.replaceFragment(ColetaNovoFragment.newInstance(coleta), "ColetaNovoFragment");
						return true;
					case 2:
						confirmDelete(position);
						return true;
					case 3:
						exportColeta(coleta);
						return true;
				}

				return false;
			});
			popup.show();
		}
		catch (Exception ex)
		{
			AppHelper.logError(getTag(), ex, getActivity());
		}
	}

	private void exportColeta(Coleta coleta)
	{
		try
		{
			// Both INICIADO and EXPORTADO stop here with a toast, so only other statuses reach the
			// permission check and the export.
			if(coleta.status == Coleta.ColetaStatus.INICIADO)
			{
				AppHelper.showToast(getActivity(), "A coleta precisa ser finalizada para poder ser exportada :)");
				return;
			}

			if(coleta.status == Coleta.ColetaStatus.EXPORTADO)
			{
				AppHelper.showToast(getActivity(), "A coleta já foi exportada :)");
				return;
			}

			// Without write permission the export is silently skipped.
			if(!AppHelper.requestPermission(null, Manifest.permission.WRITE_EXTERNAL_STORAGE))
				return;

			if(AppSettings.config.gdriveEnabled)
				exportToDrive(coleta);
			else
				new ExportTask().execute(coleta);
		}
		catch(Exception ex)
		{
			AppHelper.logError("ColetasFragment", ex, getActivity());
		}
	}

	private void exportToDrive(Coleta coleta)
	{
		// The Drive activity receives the id as a one-element string list; request code 1 is the
		// one handled in onActivityResult.
		ArrayList<String> coletaIds = new ArrayList<String>();
		coletaIds.add(coleta.getSafeId() + "");
		Intent intent = new Intent(getContext(), DriveCreateFileActivity.class);
		intent.putExtra("intent_extras_coletas", coletaIds);
		startActivityForResult(intent, 1);
	}

	//endregion

	//region Filters

	private void loadColetas()
	{
		try
		{
			// The selections are stored in AppSettings before querying, so setupAdapters can
			// restore them the next time the view is created.
			AppSettings.statusFilter = (Coleta.ColetaStatus)statusSpinner.getSelectedItem();
			boolean ignoreStatus = AppSettings.statusFilter == Coleta.ColetaStatus.TODOS;
			AppSettings.typeFilter = (Coleta.ColetaType)typeSpinner.getSelectedItem();
			boolean ignoreType = AppSettings.typeFilter == Coleta.ColetaType.TODOS;

			// The display format dd/MM/YYYY is converted to YYYY-MM-dd for the date range clause.
			// A text that does not parse throws, the error is logged and the displayed list stays
			// unchanged.
			String dateStart = DateTime.parse((String)startDateText.getText(), DateTimeFormat.forPattern("dd/MM/YYYY")).toString("YYYY-MM-dd");
			String dateEnd = DateTime.parse((String)endDateText.getText(), DateTimeFormat.forPattern("dd/MM/YYYY")).toString("YYYY-MM-dd");
			AppSettings.dateFrom = DateTime.parse((String)startDateText.getText(), DateTimeFormat.forPattern("dd/MM/YYYY")).toString("dd/MM/YYYY");
			AppSettings.dateTo = DateTime.parse((String)endDateText.getText(), DateTimeFormat.forPattern("dd/MM/YYYY")).toString("dd/MM/YYYY");

			// "TODOS" disables a filter by comparing the column as not equal to -1
			coletas = new Select().from(Coleta.class)
					.where(ignoreType ? SqlClauses.whereNotEquals("Tipo") : SqlClauses.whereEquals("Tipo"), ignoreType ? -1 : AppSettings.typeFilter)
					.where(ignoreStatus ? SqlClauses.whereNotEquals("Status") : SqlClauses.whereEquals("Status"), ignoreStatus ? -1 : AppSettings.statusFilter)
					.where(SqlClauses.dateBetween("DataHora", dateStart, dateEnd))
					.orderBy(SqlClauses.orderDescending("DataHora")).execute();

			listAdapter.setItems((ArrayList<Coleta>)coletas);
		}
		catch(Exception ex)
		{
			AppHelper.logError(getTag(), ex, getActivity());
		}
	}

	private void toggleFilters()
	{
		try
		{
			// The panel state is decided from its current visibility, so a click while GONE opens
			// it and any other state closes it.
			boolean toggleOn = filtersLayout.getVisibility() == View.GONE;
			AppSettings.filtersShown = toggleOn;

			// Only the Y axis is scaled: opening grows it from 0 to 1 over 300 ms, closing shrinks
			// it from 1 to 0.
			ScaleAnimation scale = new ScaleAnimation(1f, 1f, toggleOn ? 0f : 1f, toggleOn ? 1f : 0f);
			scale.setFillAfter(false);
			scale.setDuration(300);
			scale.setAnimationListener(new Animation.AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					// The panel must be visible for the opening animation to be seen; when
					// closing, it is set to GONE only after the animation ends.
					filtersLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					if(toggleOn)
					{
						toggleFiltersButton.setImageResource(R.drawable.ic_black_double_up);
						rootView.findViewById(R.id.coletas_line_bottom).setVisibility(View.VISIBLE);
					}
					else
					{
						filtersLayout.setVisibility(View.GONE);
						rootView.findViewById(R.id.coletas_line_bottom).setVisibility(View.GONE);
						toggleFiltersButton.setImageResource(R.drawable.ic_black_double_down);
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation)
				{

				}
			});

			filtersLayout.startAnimation(scale);
		}
		catch(Exception ex)
		{
			AppHelper.logError("ColetasFragment", ex, getActivity());
		}
	}

	/**
	 * The picker is created with the tapped date TextView.
	 */
	public void showDatePicker(View v)
	{
		DatePickerFragment picker = DatePickerFragment.newInstance(v);
		picker.show(getActivity().getSupportFragmentManager(), "datePicker");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode)
		{
			// Code 1 is the Drive export started by exportToDrive. On success the list is redrawn
			// from the existing coletas without a new query.
			case 1:
				if(resultCode == Activity.RESULT_OK)
				{
					AppHelper.showAlert(getActivity(), "Dranovio Collector", "Coleta exportada com sucesso :)", AppHelper.AlertType.SUCESS);
					listAdapter.setItems((ArrayList<Coleta>)coletas);
				}
				break;
		}
	}

	//endregion

	//region Background export

	public static class ExportTask extends AsyncTask
	{
		/**
		 * Set in onPreExecute on the UI thread and dismissed in showResult.
		 */
		ProgressDialog dialog;

		@Override
		protected DataTransfer.SyncStatus doInBackground(Object... params)
		{
			return exportAll(params);
		}

		@Override
		protected void onPreExecute()
		{
			// The progress dialog is attached to whatever activity Application reports as current,
			// since this static task holds no fragment reference.
			dialog = ProgressDialog.show(Application.getCurrentActivity(), "Exportando coleta", "Aguarde...");
		}

		@Override
		protected void onPostExecute(Object result)
		{
			showResult((DataTransfer.SyncStatus)result);
		}

		/**
		 * Each argument is cast to Coleta. The returned status is that of the last collection
		 * exported, and the loop stops at the first ERRO. For example, with three collections
		 * where the second fails, the third is never exported and ERRO is returned.
		 */
		protected DataTransfer.SyncStatus exportAll(Object... coletas)
		{
			DataTransfer.SyncStatus retorno = DataTransfer.SyncStatus.SUCESSO;

			try
			{
				DataTransfer dtxFile = new DataTransfer();
				dtxFile.initDirectory();

				for(Object coletaObj : coletas)
				{
					Coleta coleta = (Coleta)coletaObj;
					retorno = dtxFile.exportColeta(coleta);

					if(retorno == DataTransfer.SyncStatus.ERRO)
						break;
				}
			}
			catch(Exception ex)
			{
				// Any exception during setup or export turns the whole batch into ERRO, using the
				// message of the exception's cause, or its own when it has none.
				retorno = DataTransfer.SyncStatus.ERRO;
				Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
				retorno.setErrorMessage(cause.getMessage());
			}
			finally
			{
				// Returning from finally means the method always yields retorno, including the
				// ERRO set in the catch block.
				return retorno;
			}
		}

		/**
		 * Runs on the UI thread from onPostExecute. On success it redraws the shared static list;
		 * otherwise the alert combines the status description with the stored error message.
		 */
		protected void showResult(DataTransfer.SyncStatus status)
		{
			dialog.dismiss();

			if(status == DataTransfer.SyncStatus.SUCESSO)
			{
				AppHelper.showAlert(Application.getCurrentActivity(), "Dranovio Collector", "Coleta exportada com sucesso :)", AppHelper.AlertType.SUCESS);
				listAdapter.setItems((ArrayList<Coleta>)coletas);
			}
			else
				AppHelper.showAlert(Application.getCurrentActivity(), "Dranovio Collector", status.getDescription() + ": " + status.getErrorMessage(), AppHelper.AlertType.ERROR);
		}
	}

	//endregion

	//endregion
}
