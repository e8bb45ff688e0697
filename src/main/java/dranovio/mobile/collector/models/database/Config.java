/*
 * Holds app settings in the Config table: an identifier code, a block flag with its message,
 * switches for Google Drive, fractional quantities and survey/count modes, the import/export
 * delimiter and a Drive folder id.
 */
package dranovio.mobile.collector.models.database;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.google.gson.annotations.Expose;

@Table(name = "Config")
public class Config extends Model {

    @Column(name = "CodigoDranovio")
    @Expose
    public String dranovioCode;

    @Column(name = "Bloqueado")
    @Expose
    public boolean blocked;

    @Column(name = "MensagemBloqueio")
    @Expose
    public String blockMessage;

    @Column(name = "AtivarGdrive")
    @Expose
    public boolean gdriveEnabled;

    @Column(name = "AtivarQuantidadeFracionada")
    @Expose
    public boolean fractionalQuantityEnabled;

    @Column(name = "AtivarPesquisaConferencia")
    @Expose
    public boolean searchCountEnabled;

    /**
     * Stored as a String rather than a char, so the column can hold a delimiter longer than one
     * character.
     */
    @Column(name = "DelimitadorImportarExportar")
    @Expose
    public String importExportDelimiter;

    @Column(name = "FolderIdGdrive")
    @Expose
    public String gdriveFolderId;
}
