package no.dravivio.client.gui;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

import no.dravivio.common.msg.Msg;

/**
 * Log4j appender (logging.properties) that hands the client's log events to the
 * {@link MessageService} as messages, as the log viewer and the TFTP and SSH server panels read
 * them: "Module" the logger name, "Severity" the level, "Time", "Message", "Source" Local. Events
 * logged before the message service is created, or while one is handed on, are left out.
 */
public class MessageAppender extends AppenderSkeleton {

    private boolean appending;

    protected void append(LoggingEvent event) {
        MessageService service = MessageService.getInstance();
        if (service == null || appending) {
            return;
        }
        appending = true;
        try {
            Msg msg = new Msg(Msg.RUN, 0, event.getRenderedMessage(),
                event.getThrowableInformation() != null ? event.getThrowableInformation().getThrowable() : null);
            msg.setAttribute("Module", event.getLoggerName());
            msg.setAttribute("Severity", event.getLevel().toString());
            msg.setAttribute(Msg.TIME, Long.valueOf(event.getTimeStamp()));
            msg.setAttribute("Source", "Local");
            service.msg(msg);
        } finally {
            appending = false;
        }
    }

    public boolean requiresLayout() {
        return false;
    }

    public void close() {
    }
}
