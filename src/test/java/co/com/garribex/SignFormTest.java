/*
 * Drives the signing form in JUnit on the JavaFX thread. A Page subclass of BrowserPage opens the
 * web form and captures what the form hands back to it. The form built in code is placed directly
 * in a Stage. Setup makes two temporary home folders: one with a Firefox NSS profile holding the
 * test P12, and one with no profile. Each test points user.home at one of them before the store is
 * read. Helpers run actions on the FX thread with a 30-second limit, find buttons by their text,
 * and read or close the message dialogs.
 */
package co.com.garribex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import browser.BrowserPage;
import co.com.garribex.popup.DialogPanel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The signing form as the page starts it, through BrowserPage and SignWebForm, and the form built
 * in code. The store tab reads a Firefox profile made with NSS's certutil and pk12util.
 */
class SignFormTest {

    /**
     * Set once in setup and shared by all tests. Only the store-signing test uses the profile; the
     * others use the empty home, so the store list has no rows.
     */
    static Path homeWithProfile;
    static Path homeWithoutProfile;

    /** The page stand-in, keeping what the form hands back instead of ending JavaFX. */
    static class Page extends BrowserPage {
        /**
         * Completed with the text the form passes to setSign. Tests wait on it with a timeout
         * rather than blocking forever.
         */
        final CompletableFuture<String> signed = new CompletableFuture<>();

        Page(String text, String signType) {
            super(text, signType, false);
        }

        @Override
        public Object call(String methodName, Object... args) {
            if (methodName.equals("setSign")) {
                signed.complete((String) args[0]);
                return null;
            }
            return super.call(methodName, args);
        }
    }

    @BeforeAll
    static void startJavaFxAndMakeProfile() throws Exception {
        homeWithoutProfile = Files.createTempDirectory("home");
        homeWithProfile = Files.createTempDirectory("home");
        // The folder name does not matter: LinuxKeyStoreProvider takes any profile folder under
        // .mozilla/firefox that holds cert9.db.
        Path profile = Files.createDirectories(homeWithProfile.resolve(".mozilla/firefox/prueba.default"));
        // Creates an NSS SQL database with an empty password, so the store opens with the null
        // password that LoadCertificates passes.
        run("certutil", "-N", "--empty-password", "-d", "sql:" + profile);
        // Imports the test P12 so the store has a key entry. This step needs certutil and pk12util
        // on the PATH and fails the setup on a nonzero exit code.
        run("pk12util", "-i", SignerTest.P12, "-d", "sql:" + profile, "-W", SignerTest.PASSWORD);
        // Implicit exit is off, so closing a form's stage between tests does not shut down JavaFX.
        // Platform.startup may run only once per JVM, hence its place in @BeforeAll.
        Platform.startup(() -> Platform.setImplicitExit(false));
    }

    private static void run(String... command) throws Exception {
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    static <T> T onFx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        // Blocks the test thread until the FX action ends. An exception from the action is
        // rethrown by get inside an ExecutionException, and a hung action fails with a
        // TimeoutException.
        return result.get(30, TimeUnit.SECONDS);
    }

    static Page openWebForm(Path home, String text, String signType) throws Exception {
        // Must be set before open, because LinuxKeyStoreProvider reads user.home when the store is
        // opened.
        System.setProperty("user.home", home.toString());
        Page page = new Page(text, signType);
        onFx(() -> {
            page.open();
            return null;
        });
        // Polls every 100 ms, up to 100 times, until signStage is showing. On a timeout the loop
        // just ends, and the lookups that follow then fail.
        for (int i = 0; i < 100 && !onFx(() -> SignWebForm.signStage.isShowing()); i++) {
            Thread.sleep(100);
        }
        return page;
    }

    static List<Button> buttons(Parent root, String text) {
        return root.lookupAll(".button").stream().map(Button.class::cast)
                .filter(b -> b.getText().equals(text)).collect(Collectors.toList());
    }

    /** The Firmar button of the store tab, or of the P12 tab. */
    static Button firmar(Parent root, boolean storeTab) {
        // The store tab's button is the one whose parent also contains a ListView. get() throws if
        // no button matches.
        return buttons(root, "Firmar").stream()
                .filter(b -> (b.getParent().lookup(".list-view") != null) == storeTab).findFirst().get();
    }

    static void fire(Button button) throws Exception {
        onFx(() -> {
            button.fire();
            return null;
        });
    }

    static List<Window> dialogs() {
        // A dialog is any window that is showing and whose scene root is a DialogPanel.
        return Window.getWindows().stream().filter(w -> w.isShowing() && w.getScene() != null
                && w.getScene().getRoot() instanceof DialogPanel).collect(Collectors.toList());
    }

    /** The text of the message dialog now showing. */
    static String dialogText() throws Exception {
        // Returns "" when no dialog is open, which lets a test assert that none appeared.
        return onFx(() -> dialogs().stream()
                .map(w -> ((Label) w.getScene().getRoot().lookup(".label")).getText()).findFirst().orElse(""));
    }

    static void closeDialogs() throws Exception {
        onFx(() -> {
            dialogs().forEach(Window::hide);
            return null;
        });
    }

    @Test
    void webFormSignsWithTheStoreRowAndHandsTheSignatureToThePage() throws Exception {
        Page page = openWebForm(homeWithProfile, "texto de la página", "pkcs7attached");
        Parent root = SignWebForm.signStage.getScene().getRoot();
        ListView<?> lista = (ListView<?>) root.lookup(".list-view");
        // The first row is the key entry imported from the P12 under the alias "firmante".
        CertificateInfo row = (CertificateInfo) onFx(() -> lista.getItems().get(0));
        assertEquals("firmante", row.getAlias());
        assertTrue(row.getEmisor().contains("CN=Firmante de Prueba"));
        assertEquals(SignerTest.certificate().getCertificate().getNotAfter(), row.getFecha());

        onFx(() -> {
            lista.getSelectionModel().select(0);
            return null;
        });
        // The row is selected first; with no selection the button only warns, as the next test
        // shows.
        fire(firmar(root, true));
        String signed = page.signed.get(30, TimeUnit.SECONDS);
        assertEquals("", dialogText());
        // The page receives Base64 text, decoded with the MIME decoder, which accepts line breaks.
        // The attached CMS is then checked against the page text.
        SignerTest.assertCmsVerifies(Base64.getMimeDecoder().decode(signed), "texto de la página".getBytes());
    }

    @Test
    void webFormWarnsWhenNothingIsChosenAndCancelHandsBackNothing() throws Exception {
        Page page = openWebForm(homeWithoutProfile, "hola", "pkcs7attached");
        Parent root = SignWebForm.signStage.getScene().getRoot();
        // With no Firefox profile the list's items are null, not an empty list.
        assertTrue(onFx(() -> ((ListView<?>) root.lookup(".list-view")).getItems() == null));

        // Both Firmar buttons, store and P12, give the same warning when nothing is chosen. Each
        // dialog is closed before the next press.
        for (Button firmar : buttons(root, "Firmar")) {
            fire(firmar);
            assertEquals("No ha seleccionado un certificado para realizar la firma digital.",
                    dialogText());
            closeDialogs();
        }
        fire(buttons(root, "Cancelar").get(0));
        // Cancel hands "" to the page.
        assertEquals("", page.signed.get(30, TimeUnit.SECONDS));
    }

    static AnchorPaneCodeGarribex showCodePanel(Stage stage) throws Exception {
        return onFx(() -> {
            AnchorPaneCodeGarribex codePanel = new AnchorPaneCodeGarribex();
            stage.setScene(new Scene(codePanel));
            stage.show();
            return codePanel;
        });
    }

    @Test
    void codePanelShowsTheP12ErrorThenSignsWithTheRightPassword() throws Exception {
        System.setProperty("user.home", homeWithoutProfile.toString());
        Stage stage = onFx(Stage::new);
        AnchorPaneCodeGarribex panel = showCodePanel(stage);
        panel.setParameters("<pedido>1</pedido>", "xmlenveloped", true, stage);
        // The path and password fields are set directly on the panel, so the P12 tab signs with
        // this file.
        panel.pathCertificate = new File(SignerTest.P12).getAbsolutePath();
        Button firmarP12 = firmar(panel, false);

        panel.contrasena = new PasswordField();
        panel.contrasena.setText("otra");
        // With the wrong password CertificateFromBytes fails to load the file, and the panel shows
        // its message.
        fire(firmarP12);
        assertEquals("La contraseña es incorrecta o el archivo no es un certificado P12 válido.",
                dialogText());
        closeDialogs();

        panel.contrasena.setText(SignerTest.PASSWORD);
        fire(firmarP12);
        assertEquals("¡Firma digital exitosa!.", dialogText());
        closeDialogs();
        // After a success the stage is closed. getSignedText gives the signed XML once, and a
        // second call gives "".
        assertTrue(!onFx(stage::isShowing));
        String signed = panel.getSignedText();
        // Enveloped signing of the root puts ds:Signature right after its text, as the root's last
        // child.
        assertTrue(signed.startsWith("<?xml") && signed.contains("<pedido>1<ds:Signature"), signed);
        assertEquals("", panel.getSignedText());

        // A new panel on the same stage has no certificate path, so its P12 Firmar button only
        // warns.
        fire(firmar(showCodePanel(stage), false));
        assertEquals("No ha seleccionado un certificado para realizar la firma digital.", dialogText());
        closeDialogs();
    }
}
