/*
 * Stores an invoice's key, model, unit, number and issuer CNPJ and name in NotasFiscais; the
 * unique index on Chave allows at most one row per key.
 */
package dranovio.mobile.collector.models.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "NotasFiscais")
public class NotaFiscal extends Model {

    /**
     * Coleta keeps its own copies of these invoice fields instead of a foreign key to this table.
     */
    @Column(name = "Chave", index = true, unique = true)
    @Expose
    public String key;

    @Column(name = "Modelo")
    @Expose
    public String model;

    @Column(name = "Unidade")
    @Expose
    public String unit;

    @Column(name = "Numero")
    @Expose
    public String number;

    @Column(name = "EmitenteCnpj")
    @Expose
    public String issuerCnpj;

    @Column(name = "EmitenteNome")
    @Expose
    public String issuerName;
}
