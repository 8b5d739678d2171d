/*
 * Builds a two-tab signing form: one tab lists the certificates that LoadCertificates returns, and
 * the other lets the user pick a .p12 file and type its password. Each "Firmar" button turns its
 * source into a CertificateConfiguration, CerticateFromX509 or CertificateFromBytes, and then
 * calls signText. signText passes the static text and signType, together with that certificate, to
 * Signer, keeps the result in the static signedText and closes the parent stage. setParameters
 * must run before any button is pressed, because text, signType, showSuccess and parent are read
 * only then; getSignedText hands the result back once. Every warning, error and success message
 * goes through the one shared stageDialog.
 */
package co.com.garribex;

import co.com.garribex.popup.DialogPanel;
import co.com.garribex.sign.certificate.CerticateFromX509;
import co.com.garribex.sign.certificate.CertificateConfiguration;
import co.com.garribex.sign.certificate.CertificateFromBytes;
import co.com.garribex.sign.exception.CertificateInitException;
import co.com.garribex.sign.utils.UtilsSign;

import java.io.File;
import java.security.KeyStoreException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.effect.InnerShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeType;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public final class AnchorPaneCodeGarribex extends AnchorPane {

    /**
     * A single stage is reused for every message: each use replaces its title and scene before
     * showing it. initialize sets its modality, which JavaFX accepts only before the stage is
     * first shown.
     */
    public Stage stageDialog = new Stage();
    /**
     * Static, so it is shared by every instance and set only by setParameters. Both Cancel buttons
     * and a successful signText close this stage, so it must be set before either can run.
     */
    public static Stage parent;
    public PasswordField contrasena;
    /**
     * Static and replaced each time initialize runs; the store tab takes its keystore's provider
     * when building a certificate from the selected entry.
     */
    public static LoadCertificates load;
    /**
     * text, signType and showSuccess are static like parent, so the latest setParameters call on
     * any instance is what signText uses.
     */
    public static String text;
    public static String signType;
    public static boolean showSuccess;
    public CertificateConfiguration certificate;
    /**
     * Stays "" until a signature succeeds; getSignedText returns it and resets it to "", so each
     * result is handed out once.
     */
    public static String signedText = "";
    /**
     * Kept equal to the list's current selection by the listener in initialize, and null while
     * nothing is selected, which makes the store tab's "Firmar" show a warning.
     */
    public CertificateInfo aliasSelected;
    /**
     * Set only by the file chooser handler, together with contrasena and the contents of dragPane.
     */
    public String pathCertificate = "";
    public ListView lista;
    /**
     * Holds the view of the chosen P12 file: icon, path, prompt and password field. It is cleared
     * and refilled on every new choice.
     */
    public Pane dragPane;

    /**
     * The layout is built first and initialize is called last, because initialize fills lista,
     * which must already exist at that point.
     */
    public AnchorPaneCodeGarribex() {
        setPrefHeight(313.0);
        setPrefWidth(608.0);
        Font fuente = Font.font("Verdana", 12);

        //Panel de fondo
        Rectangle rectangle = new Rectangle();
        // The background spans x 5 to 603 and y 6 to 306, inside the 608 by 313 preferred size of
        // this pane.
        rectangle.setArcHeight(11);
        rectangle.setArcWidth(11);
        rectangle.setHeight(300);
        rectangle.setWidth(598);
        rectangle.setLayoutX(5);
        rectangle.setLayoutY(6);
        rectangle.setSmooth(true);
        rectangle.setStroke(Paint.valueOf("BLACK"));
        rectangle.setStrokeLineCap(StrokeLineCap.ROUND);
        rectangle.setStrokeType(StrokeType.INSIDE);
        rectangle.setFill(new Color(.976, .976, .976, 1));
        this.getChildren().add(rectangle);

        //Tab panel
        TabPane tabPane = new TabPane();
        tabPane.setLayoutX(9);
        tabPane.setLayoutY(33);
        tabPane.setPrefHeight(266.0);
        tabPane.setPrefWidth(590.0);
        tabPane.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);

        //Tab de firma desde el almacén
        Tab tabAlmacen = new Tab("Desde el almacén de certificados ");
        AnchorPane anchorPaneAlmacen = new AnchorPane();
        anchorPaneAlmacen.setPrefSize(273.0, 590.0);

        ImageView imageView = new ImageView();
        imageView.setFitHeight(150.0);
        imageView.setFitWidth(200.0);
        imageView.setLayoutX(410.0);
        imageView.setLayoutY(0.0);
        imageView.setPickOnBounds(true);
        imageView.setPreserveRatio(true);
        // Sign.jpg is looked up next to this class in its package; if it is absent, getResource
        // returns null and construction fails with a NullPointerException.
        imageView.setImage(new Image(this.getClass().getResource("Sign.jpg").toExternalForm()));

        InnerShadow sombra = new InnerShadow();
        sombra.setChoke(0.6190476190476191);
        sombra.setColor(Color.WHITE);
        sombra.setHeight(42);
        sombra.setRadius(20);
        sombra.setWidth(42);
        imageView.setEffect(sombra);

        // Created empty here; initialize supplies its items, cell factory and selection listener.
        lista = new ListView();
        lista.setLayoutY(6.0);
        lista.setOpacity(0.8);
        lista.setPrefHeight(176.0);
        lista.setPrefWidth(590.0);

        Button botonCerrarStore = new Button("Cancelar");
        botonCerrarStore.setLayoutX(292);
        botonCerrarStore.setLayoutY(189);
        botonCerrarStore.setPrefHeight(34.0);
        botonCerrarStore.setPrefWidth(90.0);
        botonCerrarStore.setFont(fuente);
        botonCerrarStore.setMnemonicParsing(false);
        // Cancel only closes parent, so signedText keeps whatever value it had, normally "".
        botonCerrarStore.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                parent.close();
            }
        });

        Button botonFirmaStore = new Button("Firmar");
        botonFirmaStore.setFont(fuente);
        botonFirmaStore.setLayoutX(195);
        botonFirmaStore.setLayoutY(189);
        botonFirmaStore.setMnemonicParsing(false);
        botonFirmaStore.setPrefHeight(34.0);
        botonFirmaStore.setPrefWidth(90.0);
        botonFirmaStore.setOnAction(new EventHandler<ActionEvent>() {
            // Nothing is signed without a selected entry; any exception while building the
            // certificate shows its message and returns before signText runs.
            public void handle(ActionEvent e) {
                try {
                    if (aliasSelected == null) {
                        stageDialog.setTitle("Certificado desde el Store");
                        stageDialog.setScene(new Scene(new DialogPanel("No ha seleccionado un certificado para realizar la firma digital.", DialogPanel.typeDialog.WARNING)));
                        stageDialog.show();
                        return;
                    }
                    // The selected entry supplies the certificate, private key and chain, while
                    // the provider comes from the keystore of the LoadCertificates created last in
                    // initialize.
                    certificate = new CerticateFromX509(aliasSelected.getCertificateX509(), aliasSelected.getPrivateKey(), aliasSelected.getCertChain(), load.getKeystore().getProvider());
                } catch (Exception ex) {
                    stageDialog.setTitle("Firma digital");
                    stageDialog.setScene(new Scene(new DialogPanel(ex.getMessage(), DialogPanel.typeDialog.ERROR)));
                    stageDialog.show();
                    return;
                }
                signText();
            }
        });

        anchorPaneAlmacen.getChildren().add(imageView);
        anchorPaneAlmacen.getChildren().add(botonFirmaStore);
        anchorPaneAlmacen.getChildren().add(botonCerrarStore);
        anchorPaneAlmacen.getChildren().add(lista);
        tabAlmacen.setContent(anchorPaneAlmacen);

        //Tab de firma desde P12
        Tab tabp12 = new Tab("Desde archivo P12");
        AnchorPane anchorPaneP12 = new AnchorPane();
        anchorPaneP12.setPrefSize(273.0, 590.0);

        ImageView imageViewP12 = new ImageView();
        imageViewP12.setFitHeight(150.0);
        imageViewP12.setFitWidth(200.0);
        imageViewP12.setLayoutX(410.0);
        imageViewP12.setLayoutY(0.0);
        imageViewP12.setPickOnBounds(true);
        imageViewP12.setPreserveRatio(true);
        imageViewP12.setImage(new Image(this.getClass().getResource("Sign.jpg").toExternalForm()));

        InnerShadow sombraP12 = new InnerShadow();
        sombraP12.setChoke(0.6190476190476191);
        sombraP12.setColor(Color.WHITE);
        sombraP12.setHeight(42);
        sombraP12.setRadius(20);
        sombraP12.setWidth(42);
        imageViewP12.setEffect(sombraP12);

        Button botonCerrarP12 = new Button("Cancelar");
        botonCerrarP12.setLayoutX(292);
        botonCerrarP12.setLayoutY(189);
        botonCerrarP12.setPrefHeight(34.0);
        botonCerrarP12.setPrefWidth(90.0);
        botonCerrarP12.setFont(fuente);
        botonCerrarP12.setMnemonicParsing(false);
        botonCerrarP12.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                parent.close();
            }
        });

        Button botonFirmaP12 = new Button("Firmar");
        botonFirmaP12.setFont(fuente);
        botonFirmaP12.setLayoutX(195);
        botonFirmaP12.setLayoutY(189);
        botonFirmaP12.setMnemonicParsing(false);
        botonFirmaP12.setPrefHeight(34.0);
        botonFirmaP12.setPrefWidth(90.0);
        botonFirmaP12.setOnAction(new EventHandler<ActionEvent>() {
            public void handle(ActionEvent e) {
                // pathCertificate is "" until a file has been picked in this panel.
                if (pathCertificate.isEmpty()) {
                    stageDialog.setTitle("Certificado P12");
                    stageDialog.setScene(new Scene(new DialogPanel("No ha seleccionado un certificado para realizar la firma digital.", DialogPanel.typeDialog.WARNING)));
                    stageDialog.show();
                    return;
                }
                try {
                    // contrasena is only created once a file has been chosen. The empty
                    // pathCertificate check above guarantees that, since both belong to this panel
                    // and are set in the same chooser handler.
                    certificate = new CertificateFromBytes(UtilsSign.getBytesFromFile(pathCertificate), contrasena.getText());
                } catch (CertificateInitException ex) {
                    // CertificateInitException must be caught before Exception, so its own message
                    // is shown for certificate errors, for example a wrong password.
                    stageDialog.setTitle("Firma digital");
                    stageDialog.setScene(new Scene(new DialogPanel(ex.getMessage(), DialogPanel.typeDialog.ERROR)));
                    stageDialog.show();
                    return;
                } catch (Exception ex) {
                    // Any other failure, such as reading the file's bytes, gets this fixed message
                    // instead of the exception's text.
                    stageDialog.setTitle("Firma digital");
                    stageDialog.setScene(new Scene(new DialogPanel("Error al extraer los bytes del certificado.", DialogPanel.typeDialog.ERROR)));
                    stageDialog.show();
                    return;
                }
                signText();
            }
        });

        Button botonCertificado = new Button("Seleccione su certificado digital...");
        botonCertificado.setFont(new Font("Verdana", 10));
        botonCertificado.setLayoutX(14);
        botonCertificado.setLayoutY(14);
        botonCertificado.setMnemonicParsing(false);
        botonCertificado.setPrefHeight(22.0);
        botonCertificado.setPrefWidth(193.0);
        botonCertificado.setTextAlignment(TextAlignment.CENTER);
        // Lets the user choose a .p12 file and rebuilds dragPane for it; pathCertificate and
        // contrasena are only set here.
        botonCertificado.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                FileChooser chooser = new FileChooser();
                chooser.setTitle("Seleccione su certificado digital");
                chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Certificados P12", "*.p12"));
                // With a null owner the dialog has no parent window; it returns null on cancel,
                // which leaves the previous path, password field and view untouched.
                File selectedFile = chooser.showOpenDialog(null);
                if (selectedFile != null) {
                    // Clearing first makes a new choice replace the old view. The new
                    // PasswordField below also replaces the old one, so any password typed for an
                    // earlier file is dropped.
                    dragPane.getChildren().clear();
                    pathCertificate = selectedFile.getPath();
                    Label lbl = new Label(pathCertificate);
                    lbl.setFont(Font.font("System", FontWeight.BOLD, 14));
                    lbl.setLayoutX(90);
                    lbl.setLayoutY(35);
                    lbl.setWrapText(true);

                    Label lblContrasena = new Label("Ingrese la contraseña del certificado:");
                    lblContrasena.setFont(Font.font("System", FontWeight.THIN, 12));
                    lblContrasena.setLayoutX(90);
                    lblContrasena.setLayoutY(65);

                    contrasena = new PasswordField();
                    contrasena.setLayoutX(330);
                    contrasena.setLayoutY(60);
                    contrasena.setMinWidth(100);
                    contrasena.setMinHeight(30);

                    Image img = new Image(this.getClass().getResource("digital.png").toExternalForm());
                    ImageView imgView = new ImageView(img);
                    imgView.setFitHeight(70);
                    imgView.setFitWidth(70);
                    imgView.setLayoutX(10);
                    imgView.setLayoutY(35);
                    imgView.setEffect(new DropShadow(12, Color.ROYALBLUE));
                    dragPane.getChildren().add(imgView);
                    dragPane.getChildren().add(lbl);
                    dragPane.getChildren().add(lblContrasena);
                    dragPane.getChildren().add(contrasena);
                }
            }
        });

        // dragPane is created after the chooser handler is defined, which is fine because that
        // handler reads it only when clicked, after the constructor has finished.
        dragPane = new Pane();
        dragPane.setLayoutX(22);
        dragPane.setLayoutY(68);
        dragPane.setPrefHeight(109.0);
        dragPane.setPrefWidth(557.0);

        anchorPaneP12.getChildren().add(imageViewP12);
        anchorPaneP12.getChildren().add(botonFirmaP12);
        anchorPaneP12.getChildren().add(botonCerrarP12);
        anchorPaneP12.getChildren().add(botonCertificado);
        anchorPaneP12.getChildren().add(dragPane);
        tabp12.setContent(anchorPaneP12);

        tabPane.getTabs().add(tabAlmacen);
        tabPane.getTabs().add(tabp12);

        this.getChildren().add(tabPane);
        // This call must stay after lista is created above.
        initialize();
    }

    /**
     * @method Firma el texto cargado con el certificado seleccionado
     */
    public void signText() {
        // Needs certificate, text and signType to be set already. Any failure returns without
        // closing parent and without changing signedText, so the form stays open for another
        // attempt.
        Signer signer;
        try {
            // Building the Signer and running signContent are wrapped in separate try blocks; both
            // report the exception message in stageDialog.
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
        // Four types, matched regardless of case, return the message as a string, for example
        // "PDF" or "XMLEnveloped"; every other type returns the Base64 form.
        signedText = (signType.equalsIgnoreCase("xmlenveloping") || signType.equalsIgnoreCase("xmlenveloped")
                || signType.equalsIgnoreCase("pdf") || signType.equalsIgnoreCase("archivoDist"))
                ? signer.getMessageAsString()
                : signer.getMessageBase64();
        // The success message is optional. stageDialog is a stage of its own, so closing parent
        // right after does not close it.
        if (showSuccess) {
            stageDialog.setTitle("Firma digital");
            stageDialog.setScene(new Scene(new DialogPanel("¡Firma digital exitosa!.", DialogPanel.typeDialog.INFO)));
            stageDialog.show();
        }
        // parent is closed only on this path, after signedText is set, so whatever waits on parent
        // can read the result through getSignedText.
        parent.close();
    }

    /**
     * @method Inicializa la lista de certificados cargados desde el Store del SO
     * e inicia el escucha de los certificados cargados en la lista
     */
    public void initialize() {
        // This runs once from the constructor, before stageDialog can have been shown, which
        // initModality requires.
        stageDialog.initModality(Modality.WINDOW_MODAL);
        stageDialog.setResizable(false);
        stageDialog.setMinHeight(110.0);
        stageDialog.setMinWidth(300.0);
        // Each call replaces the static load, so the store tab's provider comes from the
        // certificates loaded here.
        load = new LoadCertificates();
        ObservableList<CertificateInfo> data = null;
        // On a KeyStoreException the error is only logged and data stays null, so the list gets
        // null items and shows no rows.
        try {
            data = FXCollections.observableArrayList(load.getCertificates());
        } catch (KeyStoreException ex) {
            Logger.getLogger(AnchorPaneGarribex.class.getName()).log(Level.SEVERE, null, ex);
        }
        lista.setItems(data);
        lista.setCellFactory(new Callback<ListView<CertificateInfo>, ListCell<CertificateInfo>>() {
            @Override
            public ListCell<CertificateInfo> call(ListView<CertificateInfo> list) {
                // Rows are drawn by the CertificateInformation cell of AnchorPaneGarribex, not
                // the nested class below.
                return new AnchorPaneGarribex.CertificateInformation();
            }
        });
        // Every selection change, including clearing the selection, is copied into aliasSelected,
        // which the store tab's sign button reads.
        lista.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CertificateInfo>() {
            @Override
            public void changed(ObservableValue<? extends CertificateInfo> ov, CertificateInfo old_val, CertificateInfo new_val) {
                aliasSelected = new_val;
            }
        });
    }

    /**
     * Clase que adecúa la salida de los datos al componente de lista.
     */
    static class CertificateInformation extends ListCell<CertificateInfo> {

        /**
         * The cell is reused by ListView. When item is null the old graphic and tooltip are
         * cleared, so a row that becomes empty shows nothing.
         */
        @Override
        public void updateItem(CertificateInfo item, boolean empty) {
            // The super call must come first so the cell's own item and empty state are updated
            // before the graphic is rebuilt.
            super.updateItem(item, empty);
            if (item != null) {
                // A fresh pane is built on each update. The 40 px icon sits at x 10, the alias and
                // issuer at x 65 and the expiry date at x 350.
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

                // Loaded relative to this class on every update, so each non-empty row loads the
                // image again.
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
     * @method Agrega los parámetros necesarios para realizar la firma digital
     * (cargados desde la aplicación web)
     * @param newText: Texto que se va a firmar
     * @param newSignType: Tipo de firma que se va a realizar
     * @param newShowSuccess: Indica si mostrará un mensaje de éxito después de
     * realizar la firma digital
     * @param newParent: Ventana desde la cual se invoca el formulario de firma
     */
    public void setParameters(String newText, String newSignType, boolean newShowSuccess, Stage newParent) {
        // All four values go into static fields, so they are shared across instances and the
        // latest call wins. They are read only when a sign or Cancel button runs.
        text = newText;
        signType = newSignType;
        showSuccess = newShowSuccess;
        parent = newParent;
    }

    /**
     * @method Devuelve el contenido firmado
     * @return, el texto firmado.
     */
    public String getSignedText() {
        // The current result is read, then cleared: after one success the first call returns the
        // signed text and a second call returns "" until the next success.
        String textSigned = signedText;
        signedText = "";
        return textSigned;
    }
}
