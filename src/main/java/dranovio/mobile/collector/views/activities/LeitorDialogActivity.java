/*
 * Runs a dialog-styled screen that adds product codes, typed or scanned, as items of one
 * collection, whose id arrives in the intent extras. onCreate inflates the layout, binds the
 * views, wires the listeners and then loads the collection, which decides whether a price field or
 * the optional-field toggles are shown. Toggles show or hide the quantity, serial, batch and
 * validity inputs, and updateImeOptions moves the keyboard's Done action to the last visible input
 * so Done on any field calls saveItem. saveItem checks the visible inputs and then either inserts
 * a new item or merges the quantity into an existing plain item with the same code. The saved flag
 * it sets decides whether finishWithResult reports RESULT_OK to the caller.
 */
package dranovio.mobile.collector.views.activities;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import com.activeandroid.query.Select;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import dranovio.mobile.collector.QRCodeScanner.QRCodeScannerActivity;
import dranovio.mobile.collector.R;
import dranovio.mobile.collector.util.DecimalTextWatcher;
import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.util.SqlClauses;
import dranovio.mobile.collector.controllers.AppSettings;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.ColetaItem;
import dranovio.mobile.collector.models.database.Produto;

/**
 * -------------------------------------------------------- *
 * LeitorDialogActivity
 * -------------------------------------------------- *
 * Tela de coleta de produtos com base no código do item
 * --
 */
public class LeitorDialogActivity extends AppCompatActivity {

	/**
	 * -------------------------------------------------- *
	 * Global Declarations
	 * --
	 */
	private EditText codeEdit;
	private ImageButton clearButton;
	private ImageButton cameraButton;
	private LinearLayout toggleGroup;

	private ToggleButton quantityToggle;
	private ToggleButton serialToggle;
	private ToggleButton batchToggle;
	private ToggleButton validityToggle;

	private LinearLayout quantityGroup;
	private EditText quantityEdit;
	private ImageButton quantityMinusButton;
	private ImageButton quantityPlusButton;
	private EditText priceEdit;

	private EditText serialEdit;
	private EditText batchEdit;
	private MaskedEditText validityEdit;

	private Button cancelButton;
	private Button confirmButton;

	/**
	 * Collection loaded in loadCollection from the COLETA_ID extra; every saved item is attached
	 * to it, and its type picks price mode versus toggle mode.
	 */
	private Coleta collection;
	/**
	 * Becomes true after the first item saved in this dialog and is never reset, so a later cancel
	 * still returns RESULT_OK.
	 */
	private boolean saved;

	/**
	 * -------------------------------------------------- *
	 * Lifecycle Methods
	 * --
	 */
	private void initViews() {
		// Binds every widget; must run before setListeners and loadCollection, which use these
		// fields without null checks.
		codeEdit = findViewById(R.id.dialog_leitor_edt_codigo);
		clearButton = findViewById(R.id.dialog_leitor_btn_limpar);
		cameraButton = findViewById(R.id.dialog_leitor_btn_camera);
		toggleGroup = findViewById(R.id.dialog_leitor_grp_botoes_ativar);
		quantityToggle = findViewById(R.id.dialog_leitor_btn_ativar_quantidade);
		serialToggle = findViewById(R.id.dialog_leitor_btn_ativar_serial);
		batchToggle = findViewById(R.id.dialog_leitor_btn_ativar_lote);
		validityToggle = findViewById(R.id.dialog_leitor_btn_ativar_validade);
		quantityGroup = findViewById(R.id.dialog_leitor_grp_quantidade);
		quantityEdit = findViewById(R.id.dialog_leitor_edt_quantidade);
		quantityMinusButton = findViewById(R.id.dialog_leitor_btn_quantidade_menos);
		quantityPlusButton = findViewById(R.id.dialog_leitor_btn_quantidade_mais);
		priceEdit = findViewById(R.id.dialog_leitor_edt_preco);
		serialEdit = findViewById(R.id.dialog_leitor_edt_serial);
		batchEdit = findViewById(R.id.dialog_leitor_edt_lote);
		validityEdit = findViewById(R.id.dialog_leitor_edt_validade);
		cancelButton = findViewById(R.id.dialog_leitor_btn_cancelar);
		confirmButton = findViewById(R.id.dialog_leitor_btn_confirmar);

		/* definindo configurações */
		if (AppSettings.config.fractionalQuantityEnabled) {
			quantityEdit.addTextChangedListener(new DecimalTextWatcher(quantityEdit, 3));
			quantityEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
		}
	}

	/**
	 * Steps the quantity by delta but never below 1: empty or non-positive text becomes 1 with
	 * delta ignored, and a step that would drop under 1 also yields 1. Example in fractional mode:
	 * 2,500 minus 1 gives 1,500; pressing minus again gives 0,500, which is below 1, so the field
	 * shows 1,000. In integer mode 3 plus 1 gives 4.
	 */
	private void adjustQuantity(int delta) {
		try {
			double quantity = 0;
			if (!TextUtils.isEmpty(quantityEdit.getText().toString())) {
				// The parse scale follows the mode, three decimals when fractional and two
				// otherwise, matching how the value is written back below.
				quantity = AppHelper.parseDecimal(quantityEdit.getText().toString(), AppSettings.config.fractionalQuantityEnabled ? 3 : 2);
			}

			/* verificando valor */
			if (quantity <= 0) {
				quantity = 1;
			} else if ((quantity + delta) < 1) {
				quantity = 1;
			} else {
				quantity += delta;
			}

			/* atualizando valor */
			if (AppSettings.config.fractionalQuantityEnabled) {
				quantityEdit.setText(AppHelper.formatCurrency(quantity, 3));
			} else {
				quantityEdit.setText(AppHelper.formatInteger(quantity));
			}
		} catch (Exception ex) {
			AppHelper.logError(this.getLocalClassName(), ex, null);
		}
	}

	/**
	 * Handles a toggle change for the field whose toggle id matches; the field is reset on both
	 * check and uncheck, so reopening a field always starts from the default, which is 1 (or
	 * 1,000) for quantity and empty for the others.
	 */
	private void applyToggle(int id, boolean checked) {
		try {
			if (id == quantityToggle.getId()) {
				if (AppSettings.config.fractionalQuantityEnabled) {
					quantityEdit.setText("1,000");
				} else {
					quantityEdit.setText("1");
				}
				// The whole quantity group is hidden, not just the text box, so the minus and plus
				// buttons disappear with it.
				quantityGroup.setVisibility(checked ? View.VISIBLE : View.GONE);
			}

			if (id == serialToggle.getId()) {
				serialEdit.setText("");
				serialEdit.setVisibility(checked ? View.VISIBLE : View.GONE);
			}

			if (id == batchToggle.getId()) {
				batchEdit.setText("");
				batchEdit.setVisibility(checked ? View.VISIBLE : View.GONE);
			}

			if (id == validityToggle.getId()) {
				validityEdit.setText("");
				validityEdit.setVisibility(checked ? View.VISIBLE : View.GONE);
			}

			/* atualizando entrada */
			updateImeOptions();
		} catch (Exception ex) {
			AppHelper.logError(this.getLocalClassName(), ex, null);
		}
	}

	/**
	 * Confere se a data é válida
	 *
	 * @param date Objeto contendo a data
	 *
	 * @return Se conferiu ou não
	 */
	private boolean isValidDate(String date) {
		/* verificando dados */
		if (TextUtils.isEmpty(date)) return false;
		// Rejects any text whose length differs from the ten-character pattern before parsing, so
		// partly filled input from the masked field never reaches the parser.
		if (date.length() != "dd/MM/yyyy".length()) return false;

		/* conferindo conteúdo */
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		// Strict parsing makes an overflowing value such as day 31 in a 30-day month fail instead
		// of rolling into the next month and being accepted.
		dateFormat.setLenient(false);
		try {
			dateFormat.parse(date);
			return true;
		} catch (ParseException ex) {
			return false;
		}
	}

	private void setListeners() {
		codeEdit.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// A long press switches the code keyboard between numeric and text input;
				// returning false lets the platform's own long-press handling still run.
				codeEdit.setInputType(codeEdit.getInputType() == InputType.TYPE_CLASS_NUMBER ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_CLASS_NUMBER);
				return false;
			}
		});

		// Done from the keyboard saves directly; this fires only when the code field holds
		// IME_ACTION_DONE, which updateImeOptions sets when no extra field is visible.
		codeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveItem();
					return true;
				}
				return false;
			}
		});

		codeEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean buttonPressed = false;
				// Reacting only to the key-up event handles each Enter press once instead of on
				// both down and up.
				if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
					/* enter is always consumed, but only saves when there are no extra fields */
					buttonPressed = true;
					if (!hasOptionalFields()) {
						saveItem();
					}
				}

				return buttonPressed;
			}
		});

		clearButton.setOnClickListener((e) -> {
			codeEdit.setText("");
		});

		cameraButton.setOnClickListener((e) -> {
			openScanner();
		});

		/* -------------------------------------------------- *
		 * Toggle Buttons Listeners
		 * --
		 */
		quantityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Each toggle passes its own id, so applyToggle resets and shows or hides only the
			// matching field.
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				applyToggle(quantityToggle.getId(), checked);
			}
		});

		serialToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				applyToggle(serialToggle.getId(), checked);
			}
		});

		batchToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				applyToggle(batchToggle.getId(), checked);
			}
		});

		validityToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
				applyToggle(validityToggle.getId(), checked);
			}
		});

		/* -------------------------------------------------- *
		 * Input Listeners
		 * --
		 */
		quantityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveItem();
					return true;
				}
				return false;
			}
		});

		// On losing focus the quantity is normalized: empty text or a parsed zero becomes 1, and
		// the value is rewritten in the current format, so "0" turns into "1" (or "1,000" in
		// fractional mode).
		quantityEdit.setOnFocusChangeListener((view, hasFocus) -> {
			if (hasFocus) return;

			double quantity = 1.00;
			if (!TextUtils.isEmpty(quantityEdit.getText().toString())) {
				quantity = AppHelper.parseDecimal(quantityEdit.getText().toString(), AppSettings.config.fractionalQuantityEnabled ? 3 : 2);
				if (quantity == 0) quantity = 1.00;
			}

			if (AppSettings.config.fractionalQuantityEnabled) {
				quantityEdit.setText(AppHelper.formatCurrency(quantity, 3));
			} else {
				quantityEdit.setText(AppHelper.formatInteger(quantity));
			}
		});

		// Minus and plus share adjustQuantity, which enforces the lower bound of 1.
		quantityMinusButton.setOnClickListener((e) -> {
			adjustQuantity(-1);
		});

		quantityPlusButton.setOnClickListener((e) -> {
			adjustQuantity(1);
		});

		// The price uses the watcher's default setup, unlike the quantity, which passes an
		// explicit scale of 3.
		priceEdit.addTextChangedListener(new DecimalTextWatcher(priceEdit));
		priceEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveItem();
					return true;
				}
				return false;
			}
		});

		serialEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveItem();
					return true;
				}
				return false;
			}
		});

		batchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveItem();
					return true;
				}
				return false;
			}
		});

		validityEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveItem();
					return true;
				}
				return false;
			}
		});

		/* -------------------------------------------------- *
		 * Buttons Listeners
		 * --
		 */
		cancelButton.setOnClickListener((e) -> {
			// Cancel does not discard anything already stored; it only closes and reports whether
			// anything was saved.
			finishWithResult();
		});

		confirmButton.setOnClickListener((e) -> {
			saveItem();
		});
	}

	/**
	 * Loads the target collection and sets the initial layout: code field numeric, every optional
	 * input hidden, and then price mode or toggle mode according to the collection type.
	 */
	private void loadCollection() {
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing extra falls back to id 0, which then counts as not found when load returns
			// null.
			collection = Coleta.load(Coleta.class, extras.getLong("COLETA_ID", 0));
		}

		/* garantindo parâmetros */
		if (collection == null) {
			// Without a collection nothing can be saved, so the dialog closes at once with
			// RESULT_CANCELED, because saved is still false, and the return skips the setup below,
			// which reads collection.type.
			finishWithResult();
			return;
		}

		/* definindo parâmetros */
		codeEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		quantityGroup.setVisibility(View.GONE);
		serialEdit.setVisibility(View.GONE);
		batchEdit.setVisibility(View.GONE);
		validityEdit.setVisibility(View.GONE);
		// In the PESQUISA type a price is asked for each code and the toggles are hidden; other
		// types hide the price and let the user enable quantity, serial, batch or validity.
		if (collection.type == Coleta.ColetaType.PESQUISA) {
			/* definindo preço */
			priceEdit.setVisibility(View.VISIBLE);

			/* definindo botões */
			toggleGroup.setVisibility(View.GONE);

			/* atualizando entrada */
			updateImeOptions();
		} else {
			/* definindo preço */
			priceEdit.setVisibility(View.GONE);

			/* definindo botões */
			toggleGroup.setVisibility(View.VISIBLE);
		}

		/* definindo quantidade */
		quantityEdit.setSelectAllOnFocus(true);

		/* definindo preço */
		priceEdit.setSelectAllOnFocus(true);
	}

	/**
	 * Atualiza a entrada de acordo com os parâmetros preenchidos
	 */
	private void updateImeOptions() {
		// Checks the fields from last to first (validity, batch, serial, price, quantity); the
		// first visible one gets IME_ACTION_DONE and all others get NEXT, so the keyboard walks
		// forward and finishes on the last visible input.
		try {
			if (validityEdit.getVisibility() == View.VISIBLE) {
				codeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				quantityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				priceEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				serialEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				batchEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				validityEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			} else if (batchEdit.getVisibility() == View.VISIBLE) {
				codeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				quantityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				priceEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				serialEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				batchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				validityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else if (serialEdit.getVisibility() == View.VISIBLE) {
				codeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				quantityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				priceEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				serialEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				batchEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				validityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else if (priceEdit.getVisibility() == View.VISIBLE) {
				codeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				quantityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				priceEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				serialEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				batchEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				validityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else if (quantityGroup.getVisibility() == View.VISIBLE) {
				codeEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				quantityEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				priceEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				serialEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				batchEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
				validityEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT);
			} else {
				// With no extra input visible the code field itself becomes Done, letting one
				// entry be saved straight from the keyboard.
				codeEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			}

			/* reiniciando entrada */
			codeEdit.requestFocus();
			// Focus returns to the code field, and restartInput makes the input method reload the
			// new IME options, which it would not pick up on the already connected field.
			final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(codeEdit.getWindowToken(), 0);
			imm.restartInput(codeEdit);
		} catch (Exception ex) {
			AppHelper.logError(this.getLocalClassName(), ex, null);
		}
	}

	/**
	 * True when any extra input is visible; the Enter key handler uses it so a bare Enter saves
	 * only when the code is the sole input. Any exception is logged and counted as no extra
	 * fields.
	 */
	private boolean hasOptionalFields() {
		try {
			return quantityGroup.getVisibility() == View.VISIBLE
				|| priceEdit.getVisibility() == View.VISIBLE
				|| serialEdit.getVisibility() == View.VISIBLE
				|| batchEdit.getVisibility() == View.VISIBLE
				|| validityEdit.getVisibility() == View.VISIBLE;
		} catch (Exception ex) {
			AppHelper.logError(this.getLocalClassName(), ex, null);
			return false;
		}
	}

	/**
	 * Reads the visible inputs, checks them in a fixed order and stops at the first failure with
	 * an error and focus on that field; only when every check passes is an item written, the
	 * inputs reset and the collection marked as started.
	 */
	private void saveItem() {
		try {
			/* obtendo dados */
			String code = codeEdit.getText().toString();
			// Hidden inputs keep these defaults, so a field that is not shown is stored as 0 or an
			// empty string.
			double quantity = 0,
						 price = 0;
			String serial = "",
						 batch = "",
						 validity = "";

			/* obtendo dados */
			if (AppSettings.config.fractionalQuantityEnabled) {
				quantity = AppHelper.parseDecimal(quantityEdit.getText().toString(), 3);
			} else {
				// An empty field is read as 0, so the check below asks for the quantity.
				quantity = Integer.parseInt(TextUtils.isEmpty(quantityEdit.getText().toString()) ? "0" : quantityEdit.getText().toString());
			}
			// In price mode the quantity is forced to 0; the quantity group is hidden in that
			// mode, so the zero-quantity check below does not apply.
			if (priceEdit.getVisibility() == View.VISIBLE) {
				// An empty price is read as "0,00", which parses to 0 and then triggers the price
				// error.
				price = AppHelper.parseDecimal(TextUtils.isEmpty(priceEdit.getText().toString()) ? "0,00" : priceEdit.getText().toString());
				/* removendo quantidade */
				quantity = 0;
			}
			if (serialEdit.getVisibility() == View.VISIBLE) {
				serial = serialEdit.getText().toString();
			}
			if (batchEdit.getVisibility() == View.VISIBLE) {
				batch = batchEdit.getText().toString();
			}
			if (validityEdit.getVisibility() == View.VISIBLE) {
				validity = validityEdit.getText().toString();
			}

			/* conferindo dados */
			if (TextUtils.isEmpty(code)) {
				codeEdit.setError("Informe o Código");
				codeEdit.requestFocus();
			} else if (quantityGroup.getVisibility() == View.VISIBLE && quantity == 0) {
				quantityEdit.setError("Informe a Quantidade");
				quantityEdit.requestFocus();
			} else if (priceEdit.getVisibility() == View.VISIBLE && price == 0) {
				priceEdit.setError("Informe o Preço");
				priceEdit.requestFocus();
			} else if (serialEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(serial)) {
				serialEdit.setError("Informe o Serial");
				serialEdit.requestFocus();
			} else if (batchEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(batch)) {
				batchEdit.setError("Informe o Lote");
				batchEdit.requestFocus();
			} else if (validityEdit.getVisibility() == View.VISIBLE && TextUtils.isEmpty(validity)) {
				validityEdit.setError("Informe a Validade");
				validityEdit.requestFocus();
			} else if (validityEdit.getVisibility() == View.VISIBLE && !isValidDate(validityEdit.getText().toString())) {
				validityEdit.setError("Data Inválida");
				validityEdit.requestFocus();
			} else {
				/* obtendo existente */
				ColetaItem oldItem = new Select()
					.from(ColetaItem.class)
					.where(SqlClauses.whereEquals("Coleta"), collection.getSafeId())
					.where(SqlClauses.whereEquals("Codigo"), code)
					.where(SqlClauses.whereEquals("Serial"), "")
					.where(SqlClauses.whereEquals("Lote"), "")
					.where(SqlClauses.whereEquals("Validade"), "")
					.executeSingle();

				/* reusando código existente */
				if (oldItem == null || serialEdit.getVisibility() == View.VISIBLE || batchEdit.getVisibility() == View.VISIBLE || validityEdit.getVisibility() == View.VISIBLE) {
					/* obtendo produto */
					Produto product = new Select()
						.from(Produto.class)
						.where(SqlClauses.whereEquals("Codigo"), code)
						.executeSingle();

					/* criando item */
					ColetaItem newItem = new ColetaItem();
					newItem.coleta = collection;
					newItem.code = code;
					// The description comes from the product table when the code is registered
					// there, otherwise a fixed placeholder is stored.
					newItem.description = product != null ? product.description : "Produto não cadastrado";
					newItem.quantity = quantity;
					newItem.price = price;
					newItem.serial = serial;
					newItem.batch = batch;
					newItem.expiry = validity;
					newItem.save();
				} else {
					/* garantindo tipo */
					if (collection.type == Coleta.ColetaType.PESQUISA) {
						codeEdit.setError("Código já foi coletado");
						codeEdit.requestFocus();
						return;
					}

					/* criando existente */
					ColetaItem newItem = new ColetaItem();
					newItem.coleta = collection;
					newItem.code = oldItem.code;
					newItem.description = oldItem.description;
					// Merging adds the quantities: an old item with 3 and a new entry of 2 produce
					// a row with 5, while price, serial, batch and validity are copied from the
					// old row.
					newItem.quantity = oldItem.quantity + quantity;
					newItem.price = oldItem.price;
					newItem.serial = oldItem.serial;
					newItem.batch = oldItem.batch;
					newItem.expiry = oldItem.expiry;
					// The merged row is saved first and the old row is deleted afterwards, so the
					// collection ends with one row for the code.
					newItem.save();

					/* removendo velho */
					oldItem.delete();
				}

				/* limpando entrada */
				codeEdit.setText("");
				// Inputs go back to their defaults, price 0,00 and quantity 1 or 1,000, while the
				// toggles stay on, so the same fields remain shown for the next entry.
				priceEdit.setText("0,00");
				serialEdit.setText("");
				batchEdit.setText("");
				validityEdit.setText("");
				if (AppSettings.config.fractionalQuantityEnabled) {
					quantityEdit.setText("1,000");
				} else {
					quantityEdit.setText("1");
				}

				/* reiniciando entrada */
				codeEdit.requestFocus();

				/* salvando esforços */
				saved = true;

				/* marcando como Iniciado */
				if (collection.status != Coleta.ColetaStatus.INICIADO) {
					/* atualizando status */
					collection.status = Coleta.ColetaStatus.INICIADO;
					// The collection is written only when its status actually changes, not on
					// every saved item.
					collection.save();
				}
			}
		} catch (Exception ex) {
			AppHelper.logError(this.getLocalClassName(), ex, null);
		}
	}

	/**
	 * Returns the launching intent unchanged as result data; the result code depends only on
	 * whether at least one item was saved.
	 */
	private void finishWithResult() {
		Intent intent = getIntent();
		setResult(saved ? RESULT_OK : RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * -------------------------------------------------- *
	 * Code Scanner Support
	 * --
	 */
	private void openScanner() {
		// When requestPermission returns false the scanner is not opened on this call.
		try {
			/* garantindo permissão */
			if (!AppHelper.requestPermission(this, Manifest.permission.CAMERA)) return;

			Intent intent = new Intent(this, QRCodeScannerActivity.class);
			// Request code 300 is the one onActivityResult matches to read the scanned value.
			startActivityForResult(intent, 300);
		} catch (Exception ex) {
			AppHelper.logError(this.getLocalClassName(), ex, this);
		}
	}

	/**
	 * For request 300 a successful result with a non-empty QRCODE_SCANNER extra fills the code
	 * field without saving it; any other result code shows a cancellation toast. Other request
	 * codes are ignored.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 300:
				if (resultCode == RESULT_OK) {
					/* obtendo dados */
					if (data != null) {
						String qrcode = data.getStringExtra("QRCODE_SCANNER");
						if (!TextUtils.isEmpty(qrcode)) {
							/* definindo dados */
							codeEdit.setText(qrcode);
						}

					}
				} else {
					/* avisando o cancelamento */
					AppHelper.showToast(this, "Cancelado pelo usuário :(");
				}
				break;
		}
	}

	/**
	 * -------------------------------------------------- *
	 * System Methods
	 * --
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/* criando interfação */
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touching outside the dialog does not close it, so it ends only through this screen's own
		// actions such as Cancel.
		this.setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_dialog_leitor);

		/* inicializando interfação */
		initViews();
		// Listeners are wired before loadCollection, which may call finishWithResult at once when
		// the collection is missing.
		setListeners();

		/* definindo parâmetros */
		loadCollection();
	}
}
