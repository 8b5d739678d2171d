import co.com.garribex.AnchorPaneCodeGarribex;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Shows the signing form built in code, AnchorPaneCodeGarribex, in a Stage of its own, waits until
 * it closes and prints the signed text ("" when cancelled).
 * Usage: CodePanelExample text signType showSuccess
 */
public class CodePanelExample {

    public static void main(String[] args) {
        // Platform.startup must run before runLater can be used; the empty runnable only starts
        // the JavaFX thread.
        Platform.startup(() -> { });
        Platform.runLater(() -> {
            Stage stage = new Stage();
            AnchorPaneCodeGarribex panel = new AnchorPaneCodeGarribex();
            // Arguments are text, signType and showSuccess; fewer than three fails on the FX
            // thread.
            panel.setParameters(args[0], args[1], Boolean.parseBoolean(args[2]), stage);
            stage.setScene(new Scene(panel));
            // showAndWait blocks until the stage closes, so the signed text is read only after
            // that.
            stage.showAndWait();
            System.out.println("getSignedText: " + panel.getSignedText());
            Platform.exit();
        });
    }
}
