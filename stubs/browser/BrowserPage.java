package browser;

import co.com.garribex.SignWebForm;

import javafx.application.Platform;
import javafx.stage.Stage;

import netscape.javascript.JSObject;

/**
 * Stand-in for the web page and the Java plug-in that hosted SignWebForm, which exist no more. It
 * starts JavaFX, hands itself to the form as the page's JavaScript window and starts the form as
 * the plug-in did; when the form reports its load it asks for the signature, as the page did, and
 * prints the result that the form hands back.
 * Usage: BrowserPage text signType showSuccess
 */
public class BrowserPage extends JSObject {

    private final SignWebForm form = new SignWebForm();
    private final String text;
    private final String signType;
    private final boolean showSuccess;

    public BrowserPage(String text, String signType, boolean showSuccess) {
        this.text = text;
        this.signType = signType;
        this.showSuccess = showSuccess;
    }

    public static void main(String[] args) {
        Platform.startup(() -> new BrowserPage(args[0], args[1], Boolean.parseBoolean(args[2])).open());
    }

    /** Sets itself as the form's page and starts the form; runs on the JavaFX thread. */
    public void open() {
        SignWebForm.jsWin = this;
        form.start(new Stage());
    }

    /**
     * Only detectarCarga and setSign work here; other calls, eval, members and slots throw, where
     * a page's window would run the JavaScript.
     */
    @Override
    public Object call(String methodName, Object... args) {
        if (methodName.equals("detectarCarga")) {
            form.Sign(text, signType, showSuccess);
        } else if (methodName.equals("setSign")) {
            System.out.println("setSign: " + args[0]);
            Platform.exit();
        } else {
            throw new UnsupportedOperationException(methodName);
        }
        return null;
    }

    @Override
    public Object eval(String s) {
        throw new UnsupportedOperationException("eval");
    }

    @Override
    public Object getMember(String name) {
        throw new UnsupportedOperationException("getMember");
    }

    @Override
    public void setMember(String name, Object value) {
        throw new UnsupportedOperationException("setMember");
    }

    @Override
    public void removeMember(String name) {
        throw new UnsupportedOperationException("removeMember");
    }

    @Override
    public Object getSlot(int index) {
        throw new UnsupportedOperationException("getSlot");
    }

    @Override
    public void setSlot(int index, Object value) {
        throw new UnsupportedOperationException("setSlot");
    }
}
