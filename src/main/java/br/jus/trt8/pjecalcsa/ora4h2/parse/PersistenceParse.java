/*
 * Copies its input through one character at a time, except that each occurrence of the H2 URL
 * prefix in OLD_TEXT is replaced with the text given to the constructor.
 */
package br.jus.trt8.pjecalcsa.ora4h2.parse;

public class PersistenceParse extends Ora4h2ReaderParse {

    private static final String OLD_TEXT = "jdbc:h2:~/pjecalc";
    private String newText;

    public PersistenceParse(String newText) {
        this.newText = newText;
    }

    @Override
    protected void eval() throws Ora4h2ParseException {

        try {
            while (notEnd()) {
                if (notEndAndMatch(OLD_TEXT)) {
                    discardWithoutTop();
                    out.append(newText);

                } else {
                    consume();
                }
            }
        } catch (Exception e) {
            throw new Ora4h2ParseException(e.getMessage());
        }

    }
}
