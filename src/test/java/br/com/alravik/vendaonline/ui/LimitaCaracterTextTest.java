package br.com.alravik.vendaonline.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.junit.jupiter.api.Test;

/** ConfiguracaoDialog's loja field, set up as the dialog does it (the dialog itself needs a display). */
class LimitaCaracterTextTest {

    @Test
    void campoDaLojaAceitaAteTresCaracteres() {
        JFormattedTextField loja = new JFormattedTextField();
        loja.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("000"))));
        loja.setDocument(new LimitaCaracterText(3));

        loja.setText("12");
        loja.setCaretPosition(2);
        loja.replaceSelection("34");
        assertEquals("12", loja.getText());
        loja.replaceSelection("3");
        assertEquals("123", loja.getText());
        loja.setText("4567");
        assertEquals("123", loja.getText());
    }
}
