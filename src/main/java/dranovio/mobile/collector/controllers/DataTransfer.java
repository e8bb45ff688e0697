/*
 * Moves data between the database and text files in one folder on external storage. Import reads
 * semicolon-split lines into products, competitors or invoices, and each import replaces its whole
 * table. Export writes each finalized collection to its own file and marks it exported. SyncTask
 * runs a chosen sequence of these steps in the background behind a progress dialog. It stops at
 * the first ERRO and shows the result.
 */
package dranovio.mobile.collector.controllers;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import dranovio.mobile.collector.util.AppHelper;
import dranovio.mobile.collector.util.SqlClauses;
import dranovio.mobile.collector.models.database.Coleta;
import dranovio.mobile.collector.models.database.ColetaItem;
import dranovio.mobile.collector.models.database.Concorrente;
import dranovio.mobile.collector.models.database.NotaFiscal;
import dranovio.mobile.collector.models.database.Produto;

public class DataTransfer {

    /**
     * Result of one sync step. The error message lives on the shared ERRO constant, so each
     * failure overwrites the message any earlier holder of ERRO will read.
     */
    public enum SyncStatus {
        SUCESSO("Concluido com sucesso", 0),
        ERRO("Erro encontrado", 1);

        private String description;
        private int code;
        /**
         * Set only on failure paths. SUCESSO never receives a value here.
         */
        private String errorMessage;

        SyncStatus(String description, int code) {
            this.description = description;
            this.code = code;
        }

        public String getDescription() {
            return description;
        }

        /**
         * exportByType calls this a second time to prefix the collection description to the
         * message already stored.
         */
        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * Steps a SyncTask can run, each with the label shown in the progress dialog while it runs.
     */
    public enum SyncOperation {
        IMP_PRODUTOS("Importando Produtos", 0),
        IMP_CONCORRENTES("Importando Concorrentes", 1),
        IMP_NOTAS("Importando Notas Fiscais", 2),
        EXP_INVENTARIO("Exportando Inventários", 3),
        EXP_PESQUISA("Exportando Pesquisas de Preços", 4),
        EXP_CONFERENCIA("Exportando Conferências de Notas", 5);

        private String label;
        private int position;

        SyncOperation(String label, int position) {
            this.label = label;
            this.position = position;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Static and set only by initDirectory, so that method must run before any file import or
     * exportColeta; SyncTask.runSync calls it first.
     */
    private static File baseDir;

    public static String buildTxtFileName(Coleta coleta) {
        return buildFileName(coleta, true);
    }

    /**
     * The name joins the device id, a type tag and the collection's safe id. For example, if
     * getSafeId() gives 7 for a PESQUISA collection, the name is "<id>_pesquisa_7.txt". Every type
     * other than PESQUISA and CONFERENCIA uses the inventory tag.
     */
    public static String buildFileName(Coleta coleta, boolean withExtension) {
        String extension = (withExtension ? ".txt" : "");
        switch (coleta.type) {
            case PESQUISA:
                return AppHelper.getAndroidId(null) + "_pesquisa_" + coleta.getSafeId() + extension;
            case CONFERENCIA:
                return AppHelper.getAndroidId(null) + "_conferencia_" + coleta.getSafeId() + extension;
            default: //INVENTARIO
                return AppHelper.getAndroidId(null) + "_inventario_" + coleta.getSafeId() + extension;
        }
    }

    /**
     * mkdir creates only the last folder level, so it relies on the external storage root
     * existing. A failure throws, and runSync turns that into ERRO with this message.
     */
    public void initDirectory() {
        baseDir = new File(Environment.getExternalStorageDirectory()
                + File.separator + "DranovioCollector" + File.separator);
        if (!baseDir.exists()) {
            if (!baseDir.mkdir()) {
                throw new RuntimeException("Sem permissão para criação da pasta DranovioCollector");
            }
        }
    }

    /**
     * Any exception, including a failed write, becomes ERRO carrying the cause's message, or the
     * exception's own message if it has no cause. The collection is then left unchanged.
     */
    public SyncStatus exportColeta(Coleta coleta) {
        SyncStatus syncStatus = SyncStatus.SUCESSO;
        try {
            String fileName = buildTxtFileName(coleta);
            String content = buildExportContent(coleta);
            // Criar o arquivo fisico e escrever no mesmo
            File newTxtFile = new File(baseDir, fileName);
            // An existing file with the same name is not kept. The FileOutputStream that follows
            // truncates it, so a re-export overwrites the earlier file.
            newTxtFile.createNewFile();
            try (FileOutputStream outputStream = new FileOutputStream(newTxtFile);
                 OutputStreamWriter out = new OutputStreamWriter(outputStream, "ISO-8859-15")) {
                out.append(content);
            }
            // Set only after the file is fully written. That keeps a collection whose write failed
            // in FINALIZADO, so exportByType picks it up on the next run.
            coleta.status = Coleta.ColetaStatus.EXPORTADO;
            coleta.save();
        } catch (Exception ex) {
            syncStatus = SyncStatus.ERRO;
            // Prefers the wrapped cause so the user sees the underlying error instead of a
            // wrapper's message.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            syncStatus.setErrorMessage(cause.getMessage());
        } finally {
            return syncStatus;
        }
    }

    /**
     * Builds one CRLF-terminated line per item, with fields joined by the configured delimiter.
     * The field layout depends on the collection type: price and competitor data for PESQUISA,
     * quantity and invoice data for CONFERENCIA, and quantity only for everything else. No items
     * gives an empty string. AppSettings.config must already be loaded.
     */
    public static String buildExportContent(Coleta coleta) {
        // The export uses the configurable delimiter, with a default of ";", while the imports
        // below always split on ";".
        String delimiter = AppSettings.config.importExportDelimiter;
        StringBuilder finalLines = new StringBuilder();
        if (coleta.type == Coleta.ColetaType.PESQUISA) {
            for (ColetaItem item : coleta.getItems()) {
                String line = item.code
                        + delimiter + AppHelper.formatCurrency(item.price, false)
                        + delimiter + item.description
                        + delimiter + AppHelper.defaultIfEmpty(coleta.competitorCode, "")
                        + delimiter + AppHelper.defaultIfEmpty(coleta.competitorName, "")
                        + delimiter + AppHelper.defaultIfEmpty(coleta.competitorUnit, "");
                finalLines.append(line);
                finalLines.append("\r\n");
            }
        } else if (coleta.type == Coleta.ColetaType.CONFERENCIA) {
            for (ColetaItem item : coleta.getItems()) {
                // With fractional quantities on, a quantity is written with 3 decimals through
                // formatCurrency; otherwise it is written as an integer. The same choice is made
                // for the inventory layout below.
                String line = item.code
                        + delimiter + (AppSettings.config.fractionalQuantityEnabled
                        ? AppHelper.formatCurrency(item.quantity, 3)
                        : AppHelper.formatInteger(item.quantity))
                        + delimiter + item.description
                        + delimiter + AppHelper.defaultIfEmpty(coleta.invoiceKey, "")
                        + delimiter + AppHelper.defaultIfEmpty(coleta.invoiceModel, "")
                        + delimiter + AppHelper.defaultIfEmpty(coleta.invoiceSeries, "")
                        + delimiter + AppHelper.defaultIfEmpty(coleta.invoiceNumber, "")
                        + delimiter + AppHelper.defaultIfEmpty(coleta.invoiceCnpj, "")
                        + delimiter + AppHelper.defaultIfEmpty(coleta.invoiceName, "")
                        + delimiter + item.serial
                        + delimiter + item.batch
                        + delimiter + item.expiry;
                finalLines.append(line);
                finalLines.append("\r\n");
            }
        } else {
            for (ColetaItem item : coleta.getItems()) {
                String line = item.code
                        + delimiter + (AppSettings.config.fractionalQuantityEnabled
                        ? AppHelper.formatCurrency(item.quantity, 3)
                        : AppHelper.formatInteger(item.quantity))
                        + delimiter + item.description
                        + delimiter + item.serial
                        + delimiter + item.batch
                        + delimiter + item.expiry;
                finalLines.append(line);
                finalLines.append("\r\n");
            }
        }
        return finalLines.toString();
    }

    /**
     * Reads every line before touching the database. A read error therefore leaves the product
     * table as it was, and the reader is closed in both cases. A line needs a non-blank code. A
     * blank description or price gets a default, and extra columns are ignored.
     */
    public static void importProducts(BufferedReader reader) throws IOException {
        List<Produto> products = new ArrayList<>();
        Produto product;
        String line;
        // The reader is closed also when a line can't be read.
        try {
            while ((line = reader.readLine()) != null) {
                // TextUtils.split returns an empty array for an empty line and keeps trailing
                // empty fields. So "123;Arroz;" gives ["123","Arroz",""], and the price then
                // defaults to "0,00".
                String[] colunas = TextUtils.split(line, ";");
                if (colunas.length == 0)
                    continue;
                String code = "";
                String descricao = "";
                String precoTxt = "";
                if (colunas.length > 0) {
                    code = colunas[0].trim();
                }
                if (colunas.length > 1) {
                    descricao = colunas[1].trim();
                }
                if (colunas.length > 2) {
                    precoTxt = colunas[2].trim();
                }
                // A line without a code cannot identify a product, so it is dropped instead of
                // saved.
                if (TextUtils.isEmpty(code))
                    continue;
                if (TextUtils.isEmpty(descricao)) {
                    descricao = "Produto sem descrição";
                }
                if (TextUtils.isEmpty(precoTxt)) {
                    precoTxt = "0,00";
                }
                product = new Produto();
                product.code = code;
                product.description = descricao;
                product.price = AppHelper.parseDecimal(precoTxt);
                products.add(product);
            }
        } finally {
            reader.close();
        }
        // The delete and all saves share one transaction. If any save throws, the transaction is
        // not marked successful, so endTransaction rolls back and the old rows remain.
        ActiveAndroid.beginTransaction();
        new Delete().from(Produto.class).execute();
        try {
            for (Produto produto : products) {
                produto.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * A missing produtos.txt counts as success and changes nothing. Other failures are rethrown
     * wrapped, and runSync then reports the wrapped cause's message.
     */
    private SyncStatus importProductsFile() {
        SyncStatus syncStatus = SyncStatus.SUCESSO;
        try {
            File produtosFile = new File(baseDir, "produtos.txt");
            if (!produtosFile.exists()) {
                return syncStatus;
            }
            // Read as ISO-8859-15, the same encoding exportColeta writes.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(produtosFile), "ISO-8859-15"));
            importProducts(reader);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return syncStatus;
    }

    /**
     * Same read-then-replace flow as importProducts: a code is required, and a blank name gets a
     * default. The unit may stay empty.
     */
    public static void importCompetitors(BufferedReader reader) throws IOException {
        List<Concorrente> competitors = new ArrayList<>();
        Concorrente competitor;
        String line;
        // The reader is closed also when a line can't be read.
        try {
            while ((line = reader.readLine()) != null) {
                String[] colunas = TextUtils.split(line, ";");
                if (colunas.length == 0)
                    continue;
                String code = "";
                String nome = "";
                String unidade = "";
                if (colunas.length > 0) {
                    code = colunas[0].trim();
                }
                if (colunas.length > 1) {
                    nome = colunas[1].trim();
                }
                if (colunas.length > 2) {
                    unidade = colunas[2].trim();
                }
                if (TextUtils.isEmpty(code))
                    continue;
                if (TextUtils.isEmpty(nome)) {
                    nome = "Concorrente sem nome";
                }
                competitor = new Concorrente();
                competitor.code = code;
                competitor.name = nome;
                competitor.unit = unidade;
                competitors.add(competitor);
            }
        } finally {
            reader.close();
        }
        ActiveAndroid.beginTransaction();
        new Delete().from(Concorrente.class).execute();
        try {
            for (Concorrente concorrente : competitors) {
                concorrente.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Like importProductsFile, but for concorrentes.txt: a missing file is success, and errors are
     * wrapped and rethrown.
     */
    private SyncStatus importCompetitorsFile() {
        SyncStatus syncStatus = SyncStatus.SUCESSO;
        try {
            File concorrentesFile = new File(baseDir, "concorrentes.txt");
            if (!concorrentesFile.exists()) {
                return syncStatus;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(concorrentesFile), "ISO-8859-15"));
            importCompetitors(reader);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return syncStatus;
    }

    /**
     * Same read-then-replace flow for invoices. The access key in column 0 is required, and a
     * blank issuer name gets a default. Columns are key, model, series, number, issuer CNPJ and
     * issuer name.
     */
    public static void importInvoices(BufferedReader reader) throws IOException {
        List<NotaFiscal> invoices = new ArrayList<>();
        NotaFiscal invoice;
        String line;
        // The reader is closed also when a line can't be read.
        try {
            while ((line = reader.readLine()) != null) {
                String[] colunas = TextUtils.split(line, ";");
                if (colunas.length == 0)
                    continue;
                String key = "";
                String model = "";
                String series = "";
                String invoiceNumber = "";
                String issuerCnpj = "";
                String issuerName = "";
                if (colunas.length > 0) {
                    key = colunas[0].trim();
                }
                if (colunas.length > 1) {
                    model = colunas[1].trim();
                }
                if (colunas.length > 2) {
                    series = colunas[2].trim();
                }
                if (colunas.length > 3) {
                    invoiceNumber = colunas[3].trim();
                }
                if (colunas.length > 4) {
                    issuerCnpj = colunas[4].trim();
                }
                if (colunas.length > 5) {
                    issuerName = colunas[5].trim();
                }
                if (TextUtils.isEmpty(key))
                    continue;
                if (TextUtils.isEmpty(issuerName)) {
                    issuerName = "Emitente não informado";
                }
                invoice = new NotaFiscal();
                invoice.key = key;
                invoice.model = model;
                // The series column is stored in the unit field.
                invoice.unit = series;
                invoice.number = invoiceNumber;
                invoice.issuerCnpj = issuerCnpj;
                invoice.issuerName = issuerName;
                invoices.add(invoice);
            }
        } finally {
            reader.close();
        }
        ActiveAndroid.beginTransaction();
        new Delete().from(NotaFiscal.class).execute();
        try {
            for (NotaFiscal invoiceItem : invoices) {
                invoiceItem.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Like the other file imports, but for notasfiscais.txt.
     */
    private SyncStatus importInvoicesFile() {
        SyncStatus syncStatus = SyncStatus.SUCESSO;
        try {
            File notasFile = new File(baseDir, "notasfiscais.txt");
            if (!notasFile.exists()) {
                return syncStatus;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(notasFile), "ISO-8859-15"));
            importInvoices(reader);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return syncStatus;
    }

    /**
     * Exports every FINALIZADO collection of the given type in the order the query returns them.
     * It stops at the first failure, with the collection description prefixed to the message. No
     * matching collections gives SUCESSO.
     */
    private SyncStatus exportByType(Coleta.ColetaType type) {
        try {
            SyncStatus syncStatus = SyncStatus.SUCESSO;
            List<Coleta> entities = new Select()
                    .from(Coleta.class)
                    .where(SqlClauses.whereEquals("Tipo"), type)
                    .where(SqlClauses.whereEquals("Status"), Coleta.ColetaStatus.FINALIZADO)
                    .execute();
            // Each successful export moves the collection to EXPORTADO, so it is not selected
            // again in a later run.
            for (Coleta entidade : entities) {
                syncStatus = exportColeta(entidade);
                if (syncStatus == SyncStatus.ERRO) {
                    syncStatus.setErrorMessage("Coleta: " + entidade.description + "\n" + syncStatus.getErrorMessage());
                    return syncStatus;
                }
            }
            return syncStatus;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Raw AsyncTask: execute must receive a SyncOperation[] array, because runSync casts the
     * argument array itself. onPreExecute creates the dialog that runSync updates and showResult
     * dismisses.
     */
    public static class SyncTask extends AsyncTask {

        ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object[] objects) {
            return runSync(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((SyncStatus) o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so progressDialog exists by the time
            // runSync updates it.
            progressDialog =
                    ProgressDialog.show(Application.getCurrentActivity(),
                            "Sincronizando Dados", "Aguarde...");
        }

        /**
         * Runs the steps in the order given. Any exception, including a ClassCastException from an
         * argument array of another type, ends as ERRO with the cause's message. With no steps,
         * the result is SUCESSO.
         */
        protected SyncStatus runSync(Object... operations) {
            SyncStatus result = SyncStatus.SUCESSO;
            try {
                DataTransfer dataTransfer = new DataTransfer();
                // Must come before every step, because the file methods resolve their paths
                // against baseDir.
                dataTransfer.initDirectory();
                for (SyncOperation op : (SyncOperation[]) operations) {
                    // Posted to the UI thread because this code runs on the background thread.
                    Application.getCurrentActivity().runOnUiThread(() -> progressDialog.setMessage(op.getLabel() + ", aguarde..."));
                    if (op.equals(SyncOperation.IMP_PRODUTOS)) {
                        result = dataTransfer.importProductsFile();
                    } else if (op.equals(SyncOperation.IMP_CONCORRENTES)) {
                        result = dataTransfer.importCompetitorsFile();
                    } else if (op.equals(SyncOperation.IMP_NOTAS)) {
                        result = dataTransfer.importInvoicesFile();
                    } else if (op.equals(SyncOperation.EXP_INVENTARIO)) {
                        result = dataTransfer.exportByType(Coleta.ColetaType.INVENTARIO);
                    } else if (op.equals(SyncOperation.EXP_PESQUISA)) {
                        result = dataTransfer.exportByType(Coleta.ColetaType.PESQUISA);
                    } else if (op.equals(SyncOperation.EXP_CONFERENCIA)) {
                        result = dataTransfer.exportByType(Coleta.ColetaType.CONFERENCIA);
                    }
                    // Later steps are skipped once one fails, so the order of operations decides
                    // which steps still run.
                    if (result == SyncStatus.ERRO) {
                        return result;
                    }
                }
            } catch (Exception ex) {
                result = SyncStatus.ERRO;
                Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                result.setErrorMessage(cause.getMessage());
            } finally {
                return result;
            }
        }

        /**
         * Called on the UI thread with runSync's result. The failure alert appends the stored
         * error message to the status description.
         */
        protected void showResult(SyncStatus result) {
            progressDialog.dismiss();
            if (result == SyncStatus.SUCESSO) {
                AppHelper.showAlert(Application.getCurrentActivity(), "Data Collector",
                        result.getDescription(), AppHelper.AlertType.SUCESS);
            } else {
                AppHelper.showAlert(Application.getCurrentActivity(), "Data Collector",
                        result.getDescription() + ": " + result.getErrorMessage(), AppHelper.AlertType.ERROR);
            }
        }
    }

}
