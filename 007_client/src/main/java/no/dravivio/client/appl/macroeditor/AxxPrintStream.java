package no.dravivio.client.appl.macroeditor;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.Charset;

import javax.swing.SwingUtilities;

import no.dravivio.client.gui.AxxTextArea;

/**
 * A print stream whose text is appended to a text area (on the Swing event thread), such as the
 * output and error panes of the macro editor. Text is passed on at each line end and on flush.
 */
public class AxxPrintStream extends PrintStream {

    /** Collects bytes until a line ends or the stream is flushed. */
    private static final class AreaOutputStream extends OutputStream {
        private final AxxTextArea area;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        AreaOutputStream(AxxTextArea area) {
            this.area = area;
        }

        public synchronized void write(int b) {
            buffer.write(b);
            if (b == '\n') {
                flush();
            }
        }

        public synchronized void flush() {
            if (buffer.size() == 0) {
                return;
            }
            final String text = new String(buffer.toByteArray(), Charset.defaultCharset());
            buffer.reset();
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    area.append(text);
                    area.setCaretPosition(area.getDocument().getLength());
                }
            });
        }
    }

    public AxxPrintStream(AxxTextArea area) {
        super(new AreaOutputStream(area), true);
    }
}
