/*
 * Qt dialog that lists catalogs and subscribes the user to the one selected. The constructor
 * creates a Communication_2 from the token and API key. It loads the "local" config before
 * getCatalogs, because getCatalogs reads its metadata. getCatalogs fills the list view from the
 * server, and the button's clicked signal calls subscribe, which sends the selected name.
 */
package mx.talviren.tamps.integracion.gui;

import Communication.Communication_2;

import com.database.DataBase;
import com.database.FileDB;
import com.trolltech.qt.core.QModelIndex;
import com.trolltech.qt.gui.QDialog;
import com.trolltech.qt.gui.QFormLayout;
import com.trolltech.qt.gui.QGroupBox;
import com.trolltech.qt.gui.QListView;
import com.trolltech.qt.gui.QMessageBox;
import com.trolltech.qt.gui.QPushButton;
import com.trolltech.qt.gui.QStringListModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The SubscribeDialog creates the GUI for subscribing to catalogs.
 *
 */
public class SubscribeDialog extends QDialog{

    DataBase db;
    HashMap<String, FileDB> config;
    FileDB localConfig;
    private Communication_2 com_2;
    /**
     * Option strings for getCatalogs; this dialog asks only for OPTION_NO_USER.
     */
    public static final String
            OPTION_ALL = "all",
            OPTION_USER = "myresources",
            OPTION_NO_USER = "othersresources";
    QGroupBox
            box = new QGroupBox("Select an algorithm"),
            bxCatalog = new QGroupBox("Select a catalog");
    QListView view = new QListView();
    QFormLayout layout = new QFormLayout();
    QPushButton btnSubscribe = new QPushButton("Subscribe");

    public SubscribeDialog(String usertoken, String apikey) throws JSONException {
        super();
        com_2 = new Communication_2(usertoken, apikey);
        db = new DataBase();
        config = db.getFileList();
        localConfig = config.get("local");
        this.getCatalogs();
        layout.addWidget(this.bxCatalog);
        layout.addWidget(view);
        layout.addWidget(btnSubscribe);
        this.setWindowTitle("Subscribe Catalog");
        // The slot is named by a string, so renaming subscribe means updating this text too.
        this.btnSubscribe.clicked.connect(this,"subscribe()");
        this.setLayout(layout);

    }

    public void subscribe(){
        String selectedCatalog;
        // With nothing selected the list is empty and get(0) throws IndexOutOfBoundsException.
        QModelIndex idx = this.view.selectionModel().selectedIndexes().get(0);
        // The display data of a QStringListModel row is the catalog string added in getCatalogs,
        // which is why the cast holds.
        selectedCatalog = (String)idx.data();
        this.com_2.subscribe(localConfig.metadata, com_2.getToken(), selectedCatalog);
        // The result of subscribe is not checked, so this message appears whenever the call
        // returns without throwing.
        QMessageBox.information(this, "Success","You are subscribed");

    }

    public void getCatalogs() throws JSONException {
        QStringListModel model = new QStringListModel();
        List<String> list = new ArrayList<>();
        JSONArray ar = this.com_2.getCatalogs(localConfig.metadata, 1, SubscribeDialog.OPTION_NO_USER);
        System.out.println(ar);
        // Each array entry becomes one row, in server order; an empty array leaves the view empty.
        for (int i = 0; i < ar.length(); i++) {
            list.add(ar.getString(i));
        }
        this.bxCatalog.setTitle("Select a catalog");
        model.setStringList(list);
        this.view.setModel(model);
    }
}
