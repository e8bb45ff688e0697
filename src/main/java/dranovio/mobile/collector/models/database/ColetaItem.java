/*
 * Stores one line of a Coleta in the ColetaItens table: product code, batch, serial, expiry, price
 * and quantity, with price and quantity starting at 0.
 */
package dranovio.mobile.collector.models.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "ColetaItens")
public class ColetaItem extends Model {

    @Column(name = "Coleta", onDelete = Column.ForeignKeyAction.CASCADE, onUpdate = Column.ForeignKeyAction.CASCADE)
    public Coleta coleta;

    @Column(name = "Codigo", index = true)
    @Expose
    public String code;

    @Column(name = "Descricao")
    @Expose
    public String description;

    @Column(name = "Lote")
    @Expose
    public String batch;

    @Column(name = "Serial")
    @Expose
    public String serial;

    @Column(name = "Validade")
    @Expose
    public String expiry;

    @Column(name = "Preco")
    @Expose
    public double price = 0;

    @Column(name = "Quantidade")
    @Expose
    public double quantity = 0;
}
