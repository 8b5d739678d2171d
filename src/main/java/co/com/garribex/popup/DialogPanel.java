/*
 * Builds a small dialog body: an icon picked by the dialog type and a wrapping message label,
 * placed at fixed coordinates inside an AnchorPane. All layout is done in the constructor, and
 * initialize adds nothing.
 */
package co.com.garribex.popup;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

/**
 *JavaFX Dialog Panel
 */
public class DialogPanel extends AnchorPane implements Initializable{

	 private ImageView imageIcon = new ImageView();
	 private  Label textPopup = new Label();

	 public enum typeDialog{
		 INFO,WARNING,ERROR
	 }
	
    @Override
    public void initialize(URL url, ResourceBundle rb) {
     
    }
    
    /**
     * The icon files are resolved relative to this class's package. A null type throws
     * NullPointerException at the first equals call.
     */
    public DialogPanel(String message,typeDialog type){
    	if(type.equals(typeDialog.INFO)){
    		// If the resource is missing, its URL is null and creating the Image fails.
    		Image img = new Image(this.getClass().getResource("info.png").toExternalForm());
    		imageIcon.setImage(img);
    	}else if(type.equals(typeDialog.WARNING)){
    		Image img = new Image(this.getClass().getResource("warning.png").toExternalForm());
    		imageIcon.setImage(img);
    	}else if(type.equals(typeDialog.ERROR)){
    		Image img = new Image(this.getClass().getResource("error.png").toExternalForm());
    		imageIcon.setImage(img);
    	}
    	 // With preserveRatio set, the image is scaled to fit inside a 45 by 45 box without
    	 // distortion.
    	 imageIcon.setFitHeight(45.0);
         imageIcon.setFitWidth(45.0);
         imageIcon.setLayoutX(15.0);
         imageIcon.setLayoutY(20);
         imageIcon.setPickOnBounds(true);
         imageIcon.setPreserveRatio(true);
         
         textPopup.setText(message);
         textPopup.setAlignment(Pos.TOP_LEFT);
         // The icon spans x 15 to 60, so starting the label at 70 leaves a 10-pixel gap.
         textPopup.setLayoutX(70);
         textPopup.setLayoutY(20);
         textPopup.setPrefHeight(80);
         textPopup.setPrefWidth(220);
         textPopup.setMaxWidth(220);
         textPopup.setFont(Font.font("System", FontWeight.THIN, 12.0));
         textPopup.setWrapText(true);
         // Text that wraps past the label's height is cut off with an ellipsis.
         textPopup.setTextOverrun(OverrunStyle.ELLIPSIS);
     
         
         // The label is added after the icon, so it is drawn on top if the two overlap.
         super.getChildren().add(imageIcon);
         super.getChildren().add(textPopup);
 
        }
}
