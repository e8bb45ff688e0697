/*
 * Persists one collection session (inventory, survey or count) as an ActiveAndroid row, with
 * competitor and invoice details, a type and a status, and marks fields with @Expose for Gson
 * serialization. Its items live in the separate ColetaItens table, linked back through the
 * "Coleta" foreign key column. getItems reloads them from the database once this record has an id,
 * and getTotal sums their quantities.
 */
package dranovio.mobile.collector.models.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import dranovio.mobile.collector.util.DecimalValue;

@Table(name = "Coleta")
public class Coleta extends Model {

    @Column(name = "Descricao")
    @Expose
    public String description;

    @Column(name = "DataHora")
    @Expose
    public long dateTime = DateTime.now().getMillis();

    @Column(name = "ConcorrenteCodigo")
    @Expose
    public String competitorCode;

    @Column(name = "ConcorrenteNome")
    @Expose
    public String competitorName;

    @Column(name = "ConcorrenteUnidade")
    @Expose
    public String competitorUnit;

    @Column(name = "NotaFiscalChave")
    @Expose
    public String invoiceKey;

    @Column(name = "NotaFiscalModelo")
    @Expose
    public String invoiceModel;

    @Column(name = "NotaFiscalSerie")
    @Expose
    public String invoiceSeries;

    @Column(name = "NotaFiscalNumero")
    @Expose
    public String invoiceNumber;

    @Column(name = "NotaFiscalCnpj")
    @Expose
    public String invoiceCnpj;

    @Column(name = "NotaFiscalNome")
    @Expose
    public String invoiceName;

    /**
     * New records start as INVENTARIO; the index on this column speeds up lookups filtered by
     * type.
     */
    @Column(name = "Tipo", index = true)
    @Expose
    public ColetaType type = ColetaType.INVENTARIO;

    /**
     * New records start as INICIADO; indexed like Tipo for lookups filtered by status.
     */
    @Column(name = "Status", index = true)
    @Expose
    public ColetaStatus status = ColetaStatus.INICIADO;


    @Expose
    private List<ColetaItem> items = new ArrayList<>();


    // Returns 0 for records that were not saved yet
    public long getSafeId() {
        return getId() != null ? getId() : 0;
    }

    public List<ColetaItem> getItems() {
        // Once saved, the list is replaced by the ColetaItem rows whose Coleta column points at
        // this id, so items added to the in-memory list but never saved are dropped from the
        // result.
        if (this.getId() != null) {
            this.items = getMany(ColetaItem.class, "Coleta");
        }
        return this.items;
    }

    // Sum of the quantities of all items
    public double getTotal() {
        double total = 0.0;
        for (ColetaItem item : this.getItems()) {
            total += item.quantity;
        }
        // Example: quantities 2.5 and 1 add up to 3.5, which goes through DecimalValue before it
        // is returned; an empty item list gives 0.0.
        return new DecimalValue(total).getValue();
    }


    public enum ColetaType {
        INVENTARIO("Inventário", 0), PESQUISA("Pesquisa", 1),
        CONFERENCIA("Conferência", 2), TODOS("Todos", 999);

        private String label;
        private int code;

        ColetaType(String label, int code) {
            this.label = label;
            this.code = code;
        }

        public String getLabel() {
            return label;
        }

        public int getCode() {
            return code;
        }
    }

    public enum ColetaStatus {
        INICIADO("Iniciado", 0), FINALIZADO("Finalizado", 1),
        EXPORTADO("Exportado", 2), TODOS("Todos", 999);

        private String label;
        private int code;

        ColetaStatus(String label, int code) {
            this.label = label;
            this.code = code;
        }

        public String getLabel() {
            return label;
        }
    }

}
