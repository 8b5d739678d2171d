/*
 * Drives a JavaFX certificate-picking panel that signs one piece of text. The panel loads the
 * keystore entries into a list when initialized, or lets the user choose a .p12 file and type its
 * password. Either button builds a CertificateConfiguration and then runs signText, which hands
 * the text and sign type to a Signer. The result goes into the static signedText field, and the
 * parent stage closes. setParameters must supply the text, sign type, success flag and parent
 * stage before either button is used, and getSignedText reads the result and resets it. All
 * warnings and errors appear in one reused stageDialog.
 */
package co.com.garribex;

import co.com.garribex.popup.DialogPanel;
import co.com.garribex.sign.certificate.CerticateFromX509;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.exception.CertificateInitException;
import co.com.garribex.sign.utils.UtilsSign;

import java.io.File;
import java.net.URL;
import java.security.KeyStoreException;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class AnchorPaneGarribex extends AnchorPane implements Initializable {

    /**
     * A single dialog stage is reused for every message, and only its scene and title change
     * between messages. initialize sets its modality, which JavaFX only allows before the stage is
     * first shown.
     */
    public Stage stageDialog = new Stage();
    /**
     * The stage passed to setParameters. It is closed by closeWindow and after each successful
     * signing.
     */
    public static Stage parent;
    public PasswordField contrasena;
    /**
     * Assigned in initialize. signStore reads its keystore provider, so initialize must run before
     * a store certificate can be used.
     */
    public static LoadCertificates load;
    /**
     * These static fields are shared by every instance and set by setParameters. signText reads
     * text and signType, and picks the output form from signType.
     */
    public static String text, signType;
    public static boolean showSuccess;
    public CertificateConfiguration certificate;
    /**
     * Holds the last signing result until getSignedText takes it. It stays "" when nothing has
     * been signed or the result was already taken.
     */
    public static String signedText = "";
    /**
     * Kept in sync by the selection listener from initialize. It is null until a row is selected
     * and again when the selection is cleared.
     */
    public CertificateInfo aliasSelected;
    public String pathCertificate = "";

    @FXML
    public ListView lista;

    @FXML
    public Pane dragPane;

    @FXML
    public void signStore(ActionEvent ac) {
        try {
            // Without a selected row there is no X509 certificate or key to build from, so the
            // user is warned and signing stops.
            if (aliasSelected == null) {
                stageDialog.setTitle("Certificado desde el Store");
                stageDialog.setScene(new Scene(new DialogPanel("No ha seleccionado un certificado para realizar la firma digital.",
                        DialogPanel.typeDialog.WARNING)));
                stageDialog.show();
                return;
            }
            // Any failure here, including failures from the keystore or from building the
            // certificate, shows its message and returns before signText. The parent window stays
            // open for another attempt.
            certificate = new CerticateFromX509(aliasSelected.getCertificateX509(),
                    aliasSelected.getPrivateKey(), aliasSelected.getCertChain(), load.getKeystore().getProvider());
        } catch (Exception ex) {
            stageDialog.setTitle("Firma digital");
            stageDialog.setScene(new Scene(new DialogPanel(ex.getMessage(), DialogPanel.typeDialog.ERROR)));
            stageDialog.show();
            return;
        }

        signText();
    }

    @FXML
    public void closeWindow(ActionEvent ac) {
        parent.close();
    }

    @FXML
    public void signPath(ActionEvent ac) {
        // pathCertificate is set only by selectCertificate, together with contrasena. It stays ""
        // until a file has been chosen in this panel.
        if (pathCertificate.isEmpty()) {
            stageDialog.setTitle("Certificado P12");
            stageDialog.setScene(new Scene(new DialogPanel("No ha seleccionado un certificado para realizar la firma digital.",
                    DialogPanel.typeDialog.WARNING)));
            stageDialog.show();
            return;
        }
        try {
            // contrasena is the password field that selectCertificate created for this file. A
            // CertificateInitException shows its own message, while any other failure, such as
            // reading the file, gets a fixed message.
            certificate = new CertificateFromBytes(UtilsSign.getBytesFromFile(pathCertificate), contrasena.getText());
        } catch (CertificateInitException ex) {
            stageDialog.setTitle("Firma digital");
            stageDialog.setScene(new Scene(new DialogPanel(ex.getMessage(), DialogPanel.typeDialog.ERROR)));
            stageDialog.show();
            return;
        } catch (Exception ex) {
            stageDialog.setTitle("Firma digital");
            stageDialog.setScene(new Scene(new DialogPanel("Error al extraer los bytes del certificado.",
                    DialogPanel.typeDialog.ERROR)));
            stageDialog.show();
            return;
        }
        signText();
    }

    /**
     * Builds a Signer from the static text and signType and the current certificate, then signs.
     * Failures in construction and in signing are reported separately, and either one leaves
     * signedText and the parent stage untouched.
     */
    public void signText() {
        Signer signer;
        try {
            signer = new Signer(text, signType, certificate);
        } catch (Exception ex) {
            stageDialog.setTitle("Firma digital");
            stageDialog.setScene(new Scene(new DialogPanel(ex.getMessage(), DialogPanel.typeDialog.ERROR)));
            stageDialog.show();
            return;
        }

        try {
            signer.signContent();
        } catch (Exception ex) {
            stageDialog.setTitle("Firma digital");
            stageDialog.setScene(new Scene(new DialogPanel(ex.getMessage(), DialogPanel.typeDialog.ERROR)));
            stageDialog.show();
            return;
        }
        // The four listed types, compared case-insensitively, give the plain string form. For
        // example, "PDF" matches "pdf" and takes getMessageAsString. Any other signType gets the
        // Base64 form.
        signedText = (signType.equalsIgnoreCase("xmlenveloping") || signType.equalsIgnoreCase("xmlenveloped")
                || signType.equalsIgnoreCase("pdf") || signType.equalsIgnoreCase("archivoDist"))? 
                signer.getMessageAsString() : signer.getMessageBase64();
        // The success dialog is optional, but the parent closes on every successful signing.
        if (showSuccess) {
            stageDialog.setTitle("Firma digital");
            stageDialog.setScene(new Scene(new DialogPanel("¡Firma digital exitosa!.", DialogPanel.typeDialog.INFO)));
            stageDialog.show();
        }
        parent.close();
    }

    @FXML
    public void selectCertificate(ActionEvent ac) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Seleccione su certificado digital");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Certificados P12", "*.p12"));
        // With no owner window the chooser is not tied to the panel. Cancelling returns null,
        // which keeps the earlier path and password field unchanged.
        File selectedFile = chooser.showOpenDialog(null);

        if (selectedFile != null) {

            // Clearing first stops repeated selections from stacking controls. The new
            // PasswordField replaces the old one, so any password typed for a previous file is
            // discarded.
            dragPane.getChildren().clear();
            pathCertificate = selectedFile.getPath();
            Label lbl = new Label(pathCertificate);
            lbl.setFont(Font.font("System", FontWeight.BOLD, 14));
            lbl.setLayoutX(90);
            lbl.setLayoutY(35);
            lbl.setWrapText(true);
            Label lbl1 = new Label("Ingrese la contraseña del certificado:");
            lbl1.setFont(Font.font("System", FontWeight.THIN, 12));
            lbl1.setLayoutX(90);
            lbl1.setLayoutY(65);
            contrasena = new PasswordField();
            contrasena.setLayoutX(330);
            contrasena.setLayoutY(60);
            contrasena.setMinWidth(100);
            contrasena.setMinHeight(30);

            // The image is looked up relative to this class's package.
            Image img = new Image(this.getClass().getResource("digital.png").toExternalForm());
            ImageView imgView = new ImageView(img);
            imgView.setFitHeight(70);
            imgView.setFitWidth(70);
            imgView.setLayoutX(10);
            imgView.setLayoutY(35);
            imgView.setEffect(new DropShadow(12, Color.ROYALBLUE));

            dragPane.getChildren().add(imgView);
            dragPane.getChildren().add(lbl);
            dragPane.getChildren().add(lbl1);
            dragPane.getChildren().add(contrasena);

        }
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The stage setup happens here because initModality must precede the first show.
        stageDialog.initModality(Modality.WINDOW_MODAL);
        stageDialog.setResizable(false);
        stageDialog.setMinHeight(110);
        stageDialog.setMinWidth(300);

        load = new LoadCertificates();
        ObservableList<CertificateInfo> data = null;
        try {
            // If the keystore read fails, the exception is only logged, and data stays null. The
            // list then receives null items, so it shows no entries.
            data = FXCollections.observableArrayList(load.getCertificates());
        } catch (KeyStoreException ex) {
            Logger.getLogger(AnchorPaneGarribex.class.getName()).log(Level.SEVERE, null, ex);
        }

        lista.setItems(data);
        // Every row is drawn by CertificateInformation instead of the item's toString.
        lista.setCellFactory(new Callback<ListView<CertificateInfo>, ListCell<CertificateInfo>>() {
            @Override
            public ListCell<CertificateInfo> call(ListView<CertificateInfo> list) {
                return new CertificateInformation();
            }
        });
        lista.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<CertificateInfo>() {
            @Override
            public void changed(ObservableValue<? extends CertificateInfo> ov, CertificateInfo old_val,
                    CertificateInfo new_val) {
                aliasSelected = new_val;
            }
        });
    }

    /**
     * Renders one keystore entry as an icon with its alias, issuer and expiry date at fixed
     * positions.
     */
    static class CertificateInformation extends ListCell<CertificateInfo> {

        @Override
        public void updateItem(CertificateInfo item, boolean empty) {
            super.updateItem(item, empty);
            // Content is built only for non-null items; a row that becomes empty is cleared.
            if (item != null) {
                Pane pane = new Pane();
                Label lbl = new Label(item.getAlias());
                lbl.setFont(Font.font("System", FontWeight.BOLD, 13));
                lbl.setLayoutX(65);
                lbl.setLayoutY(5);
                Label lbl2 = new Label("Emisor: " + item.getEmisor());
                lbl2.setFont(Font.font("System", 10));
                lbl2.setLayoutX(65);
                lbl2.setLayoutY(25);
                Label lbl3 = new Label("Fecha de vencimiento: " + item.getFecha());
                lbl3.setFont(Font.font("System", 10));
                lbl3.setLayoutX(350);
                lbl3.setLayoutY(25);

                // A new Pane and Image are built on every update of a non-null item. Cells are
                // reused as the list scrolls, so this runs often.
                Image img = new Image(this.getClass().getResource("digital.png").toExternalForm());
                ImageView imgView = new ImageView(img);
                imgView.setFitHeight(40);
                imgView.setFitWidth(40);
                imgView.setLayoutX(10);
                imgView.setEffect(new DropShadow(9, Color.ROYALBLUE));

                pane.getChildren().add(lbl);
                pane.getChildren().add(lbl2);
                pane.getChildren().add(lbl3);
                pane.getChildren().add(imgView);

                setGraphic(pane);
                setTooltip(new Tooltip("Certificados del Store de Windows"));
            } else {
                setGraphic(null);
                setTooltip(null);
            }
        }
    }

    /**
     * Writes the static fields that signText depends on, so it must be called before either sign
     * button is pressed. Because the fields are static, a later call from any instance overwrites
     * them.
     */
    public void setParameters(String text, String signType, boolean showSuccess, Stage stage) {
        AnchorPaneGarribex.text = text;
        AnchorPaneGarribex.signType = signType;
        AnchorPaneGarribex.showSuccess = showSuccess;
        parent = stage;
    }

    /**
     * Returns the result only once, since signedText is reset to "". A second call before the next
     * signing returns "".
     */
    public String getSignedText() {

        String textSigned = signedText;
        signedText = "";

        return textSigned;
    }

}
