/*
 * Stores a product's code, description and unit price in Produtos, with at most one row per code
 * through the unique index on Codigo.
 */
package dranovio.mobile.collector.models.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "Produtos")
public class Produto extends Model {

    @Column(name = "Codigo", index = true, unique = true)
    @Expose
    public String code;

    @Column(name = "Descricao")
    @Expose
    public String description;

    @Column(name = "Preco")
    @Expose
    public double price;
}
