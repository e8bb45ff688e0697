/*
 * Stores a competitor's code, name and unit in Concorrentes; the unique index on Codigo allows at
 * most one row per code.
 */
package dranovio.mobile.collector.models.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "Concorrentes")
public class Concorrente extends Model {

    @Column(name = "Codigo", index = true, unique = true)
    @Expose
    public String code;

    @Column(name = "Nome")
    @Expose
    public String name;

    @Column(name = "Unidade")
    @Expose
    public String unit;
}
