// Stand-in for the IBM i host (IBM Toolbox for Java): not the real thing.
package com.ibm.as400.access;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A character data area: a UTF-8 text file <root>/QSYS.LIB/<LIB>.LIB/<NAME>.DTAARA (one line
 * ending is dropped from its end). *LDA is the AS400's local data area, 1,024 characters.
 */
public class CharacterDataArea {

    private final AS400 system;
    private final QSYSObjectPathName path;

    public CharacterDataArea(AS400 system, String path) {
        this.system = system;
        this.path = new QSYSObjectPathName(path);
        if (!this.path.getObjectType().equals("DTAARA")) {
            throw new ExtendedIllegalArgumentException("path (" + path + ")", 3);
        }
    }

    public String read() throws AS400SecurityException, ErrorCompletingRequestException, IllegalObjectTypeException,
            InterruptedException, IOException, ObjectDoesNotExistException {
        if (isLda()) {
            return system.lda.toString();
        }
        return load(file());
    }

    /** The text from dataAreaOffset (0 is the first character), blank-padded to dataLength. */
    public String read(int dataAreaOffset, int dataLength) throws AS400SecurityException,
            ErrorCompletingRequestException, IllegalObjectTypeException, InterruptedException, IOException,
            ObjectDoesNotExistException {
        if (dataAreaOffset < 0 || dataLength < 1) {
            throw new ExtendedIllegalArgumentException("dataAreaOffset, dataLength", 4);
        }
        StringBuilder text = new StringBuilder(read());
        while (text.length() < dataAreaOffset + dataLength) {
            text.append(' ');
        }
        return text.substring(dataAreaOffset, dataAreaOffset + dataLength);
    }

    /** The length of the data area in characters. */
    public int getLength() throws AS400SecurityException, ErrorCompletingRequestException, IllegalObjectTypeException,
            InterruptedException, IOException, ObjectDoesNotExistException {
        // This length is the current text length, which write can grow; the Toolbox class reports
        // the data area's fixed created length instead.
        return read().length();
    }

    /** Reads dataLength characters from dataAreaOffset into dataBuffer as bytes, one a character. */
    public int read(byte[] dataBuffer, int dataBufferOffset, int dataAreaOffset, int dataLength)
            throws AS400SecurityException, ErrorCompletingRequestException, IllegalObjectTypeException,
            InterruptedException, IOException, ObjectDoesNotExistException {
        System.arraycopy(read(dataAreaOffset, dataLength).getBytes(StandardCharsets.ISO_8859_1), 0, dataBuffer,
                dataBufferOffset, dataLength);
        return dataLength;
    }

    /** Writes data over the text from dataAreaOffset, padding with blanks where the text is short. */
    public void write(String data, int dataAreaOffset) throws AS400SecurityException,
            ErrorCompletingRequestException, InterruptedException, IOException, ObjectDoesNotExistException {
        if (dataAreaOffset < 0) {
            throw new ExtendedIllegalArgumentException("dataAreaOffset (" + dataAreaOffset + ")", 4);
        }
        if (isLda()) {
            if (dataAreaOffset + data.length() > system.lda.length()) {
                throw new ExtendedIllegalArgumentException("data (" + data + ")", 1);
            }
            system.lda.replace(dataAreaOffset, dataAreaOffset + data.length(), data);
            return;
        }
        synchronized (CharacterDataArea.class) {
            File f;
            try {
                f = file();
            } catch (IllegalObjectTypeException e) {
                throw new ObjectDoesNotExistException(e.getMessage());
            }
            StringBuilder text = new StringBuilder(load(f));
            // Writing past the end pads with blanks and lengthens the file, whereas on the host a
            // data area keeps the length it was created with.
            while (text.length() < dataAreaOffset) {
                text.append(' ');
            }
            int end = Math.min(text.length(), dataAreaOffset + data.length());
            text.replace(dataAreaOffset, end, data);
            Files.writeString(f.toPath(), text, StandardCharsets.UTF_8);
        }
    }

    private boolean isLda() {
        return path.getObjectName().equals("*LDA");
    }

    private File file() throws ObjectDoesNotExistException, IllegalObjectTypeException {
        File f = path.locate(system);
        if (f == null) {
            throw new ObjectDoesNotExistException(path.getPath() + ": Object does not exist.");
        }
        if (!f.isFile()) {
            throw new IllegalObjectTypeException(path.getPath() + ": Object not a data area.");
        }
        return f;
    }

    private static String load(File f) throws IOException {
        String text = Files.readString(f.toPath(), StandardCharsets.UTF_8);
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - (text.endsWith("\r\n") ? 2 : 1));
        }
        return text;
    }
}
