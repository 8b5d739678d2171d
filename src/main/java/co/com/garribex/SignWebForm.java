package co.com.garribex;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import netscape.javascript.JSObject;

public class SignWebForm extends Application {

    /**
     * The JavaScript window of the hosting page, set by the host before start. Calls into it report
     * load completion and the signed result.
     */
    public static JSObject jsWin;
    public static AnchorPaneGarribex anchorPane = null;
    public static Stage signStage;

    public static void main(String[] args) {
        launch(args);
    }

    //Entrada de la aplicación
    @Override
    public void start(final Stage primaryStage) {
        signStage = new Stage();
        signStage.initStyle(StageStyle.UNDECORATED);
        try {
            FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("java.fxml"));
            // If loading throws, anchorPane stays null and the Scene below is built with no root.
            anchorPane = fxmlLoader.load();
            System.out.println("termino carga ***************************");
            // Tells the page that the form has loaded, so it may start calling Sign.
            jsWin.call("detectarCarga");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        signStage.initModality(Modality.WINDOW_MODAL);
        signStage.setScene(new Scene(anchorPane));
        signStage.setResizable(false);
        signStage.setMinHeight(340.0);
        signStage.setMinWidth(614.0);
        primaryStage.show();
    }

    /**
     * @method Carga el formulario AnchorPaneGarribex y devuelve al formulario
     * con el texto firmado si fue exitosa.
     */
    public void Sign(String text, String signType, boolean showSuccess) {
        anchorPane.setParameters(text, signType, showSuccess, signStage);
        // runLater runs this on the FX thread, which showAndWait requires.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                AccessController.doPrivileged( new PrivilegedAction<Void>() {
					@Override
					public Void run() {
						signStage.showAndWait();
		                // Runs after showAndWait returns, so the page receives the signed text, or
		                // "" if the window was closed without signing.
		                jsWin.call("setSign", anchorPane.getSignedText());
						return null;
					}
					});

            }
        });
    }
}
