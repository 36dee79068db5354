package no.dravivio.ssh.common;

import no.dravivio.common.Env;

/**
 * Makes the SSH daemon described by the file transfer configuration.
 */
public final class SSHDFactory {

    private SSHDFactory() {
    }

    /**
     * @param config the file transfer configuration (FileTransfer.xml)
     * @return the embedded daemon, configured but not started
     */
    public static SSHDaemon createSSHDDaemon(Env config) {
        return new EmbeddedSSHD(config);
    }
}
