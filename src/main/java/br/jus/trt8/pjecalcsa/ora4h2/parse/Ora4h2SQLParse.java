/*
 * Translates an Oracle SQL script into H2 SQL in one left-to-right scan, writing the result to
 * out. Each pass of the loop tries the branches in order and handles one keyword, one literal or
 * one character. Order matters where a keyword shares a first letter with a shorter test, as
 * ICDASSUNTO does with the 'I' branch. Two pieces of state carry across passes: the current table
 * name, set by CREATE TABLE, and a column type hint with the pass it was set on, which the
 * following NUMBER consults. The output opens with an H2 command that turns referential integrity
 * off and closes with one that turns it back on.
 */
package br.jus.trt8.pjecalcsa.ora4h2.parse;

public class Ora4h2SQLParse extends Ora4h2ReaderParse {

    /**
     * Constants are written to the output as they stand through name(), so each must be a valid H2
     * column type.
     */
    enum Types {
        INTEGER, BIGINT, NUMERIC
    }
    /**
     * Table.column pairs, split on the dot, whose columns become INTEGER instead of the BIGINT an
     * IID column otherwise gets. The table part is compared case-sensitively with the name
     * captured by CREATE TABLE, which has the PJECALC. prefix already removed.
     */
    private static String[] VLS_INT = {
        "TBVERBACALCULO.IIDORDEM", "TBUSUARIO.IIDSETOR", "TBCALCULO.IIDSETOR", "TBSETORUSUARIO.IIDSETOR",
    };

    @Override
    protected void eval() throws Ora4h2ParseException {
        // Stays null until the first CREATE TABLE, so no VLS_INT entry can match before it, since
        // equals(null) is false.
        String lastTable = null;
        Types type = Types.NUMERIC;
        // pass counts loop passes. columnPass records the pass that saw a column name. A NUMBER on
        // the very next pass (columnPass == pass - 1) takes the type chosen for that column.
        long pass = 0l;
        // On the first pass, pass is 1 and pass - 1 is 0, so -1 never matches and a NUMBER before
        // any column marker gets no hint.
        long columnPass = -1;

        try {
            // Turns off foreign-key checks so tables, rows and constraints can load in the order
            // the script gives them. They are turned back on only if the scan ends without an
            // exception.
            out.append("SET REFERENTIAL_INTEGRITY FALSE;\n");

            while (notEnd()) {
                pass++;
                // The literal is buffered whole up to its closing quote, so date-shaped literals
                // can be rewritten as a unit.
                if (notEndAndMatch('\'')) {

                    for (clearOutBuffer(), consumeOutBuffer(), discard(); notEnd();) {
                        if (notEndAndMatch('\'')) {
                            consumeOutBuffer();
                            discard();

                            // A quote not followed by a second quote closes the literal. Two
                            // quotes in a row are an escaped quote, so both stay in the buffer and
                            // the literal goes on.
                            if (notEndAndNotMatch('\'')) {
                                // Day/month/year with a one- or two-digit year, e.g. '5/3/21'
                                // becomes parsedatetime ('05/03/21','dd/MM/yy' ). It is tested
                                // first because the next pattern also accepts a two-digit year.
                                if (getOutBuffer().matches("'\\d{1,2}/\\d{1,2}/\\d{1,2}'")) {
                                    String[] date = getOutBuffer().replaceAll("'", "").split("/");
                                    out.append(String.format("parsedatetime ('%02d/%02d/%02d','dd/MM/yy' )",
                                            Integer.parseInt(date[0]),
                                            Integer.parseInt(date[1]),
                                            Integer.parseInt(date[2])));
                                } else if (getOutBuffer().matches("'\\d{1,2}/\\d{1,2}/\\d{1,4}'")) {
                                    // Three- or four-digit years land here and are zero-padded to
                                    // four, e.g. '1/12/2020' becomes parsedatetime
                                    // ('01/12/2020','dd/MM/yyyy' ).
                                    String[] date = getOutBuffer().replaceAll("'", "").split("/");
                                    out.append(String.format("parsedatetime ('%02d/%02d/%04d','dd/MM/yyyy' )",
                                            Integer.parseInt(date[0]),
                                            Integer.parseInt(date[1]),
                                            Integer.parseInt(date[2])));
                                } else {
                                    // Any other literal, escaped quotes included, is written
                                    // unchanged.
                                    out.append(getOutBuffer());
                                }
                                break;
                            } else {
                                consumeOutBuffer();
                                discard();
                            }
                        } else {
                            consumeOutBuffer();
                            discard();
                        }
                    }
                } else if (notEndAndMatch(';')) {
                    consume();
                } else if (notEndAndMatch("ICDASSUNTO")) {
                    // This branch is tested ahead of the 'I' branch, which would otherwise take
                    // the first letter. The rest of the word and the blanks after it are read in
                    // this same pass. That leaves the type keyword for the very next pass, where
                    // the BIGINT hint applies.
                    for (consumeWithoutTop(); notEndAndNotMatchER("\\s");) {
                        consume();
                    }
                    for (; notEndAndMatchER("\\s");) {
                        consume();
                    }
                    columnPass = pass;
                    type = Types.BIGINT;
                } else if (notEndAndMatch('R')) {
                    // The 'R' is consumed whether or not RVL follows. When it does not, the
                    // remaining letters go through later passes. On a full RVL name, the hint is
                    // set only when lastTable and that name appear together in VLS_INT.
                    consume();
                    if (notEndAndMatch('V')) {
                        consume();
                        if (notEndAndMatch('L')) {
                            consume();

                            for (clearOutBuffer(), consumeOutBuffer(), consume(); notEndAndMatchER("\\w");) {
                                consumeOutBuffer();
                                consume();
                            }

                            String name = "RVL" + getOutBuffer();
                            for (String s : VLS_INT) {
                                String[] complete = s.split("\\.");
                                if (complete[0].equals(lastTable) && name.equals(complete[1])) {
                                    columnPass = pass;
                                    type = Types.INTEGER;
                                    // Skipping the blanks keeps the type keyword on the next pass,
                                    // where columnPass == pass - 1 holds.
                                    for (; notEndAndMatchER("\\s");) {
                                        consume();
                                    }
                                    break;
                                }
                            }
                        }
                    }
                } else if (notEndAndMatch('I')) {
                    consume();
                    if (notEndAndMatch('I')) {
                        consume();

                        if (notEndAndMatch('D')) {
                            consume();
                            for (clearOutBuffer(), consumeOutBuffer(), consume(); notEndAndMatchER("\\w");) {
                                consumeOutBuffer();
                                consume();
                            }

                            String name = "IID" + getOutBuffer();
                            // Every IID column defaults to BIGINT, and VLS_INT narrows the listed
                            // ones to INTEGER. E.g. inside CREATE TABLE TBUSUARIO, IIDSETOR
                            // NUMBER(10) becomes INTEGER, while IIDORDEM there stays BIGINT
                            // because only TBVERBACALCULO lists it.
                            type = Types.BIGINT;
                            columnPass = pass;
                            for (String s : VLS_INT) {
                                String[] complete = s.split("\\.");
                                if (complete[0].equals(lastTable) && name.equals(complete[1])) {
                                    type = Types.INTEGER;
                                    for (; notEndAndMatchER("\\s");) {
                                        consume();
                                    }
                                    break;
                                }
                            }

                            for (; notEndAndMatchER("\\s");) {
                                consume();
                            }
                        }
                    }
                } else if (notEndAndMatch(" IN")) {
                    // A word that starts with IN after a blank is treated as a column name whose
                    // following NUMBER becomes INTEGER.
                    for (consumeWithoutTop(); notEndAndNotMatchER("\\s");) {
                        consume();
                    }
                    for (; notEndAndMatchER("\\s");) {
                        consume();
                    }
                    columnPass = pass;
                    type = Types.INTEGER;
                } else if (notEndAndMatch("NUMBER")) {
                    discardWithoutTop();
                    if (notEndAndMatch('(')) {
                        discard();
                        clearOutBuffer();
                        boolean isInt = true;
                        // Only digits and commas inside the parentheses are kept, so NUMBER(12, 2)
                        // yields 12,2. A comma means a scale, which rules out an integer type.
                        for (; notEndAndNotMatch(')');) {
                            if (notEndAndMatchER("\\d")) {
                                consumeOutBuffer();
                            } else if (notEndAndMatch(',')) {
                                consumeOutBuffer();
                                isInt = false;
                            }
                            discard();
                        }

                        // A hint from the column seen on the previous pass overrides the declared
                        // precision, and the closing parenthesis is dropped along with it.
                        if (columnPass == pass - 1) {
                            discard();
                            out.append(type.name());
                        } else if (isInt) {
                            discard();
                            out.append("BIGINT");
                        } else {
                            // E.g. NUMBER(12,2) writes NUMERIC(12,2. The closing parenthesis is
                            // not dropped here, so the fallback branch passes it through on a
                            // later pass.
                            out.append("NUMERIC(" + getOutBuffer());
                        }
                    } else if (columnPass == pass - 1) {
                        out.append(type.name());
                    } else {
                        // A bare NUMBER with no hint becomes INTEGER.
                        out.append("INTEGER");
                    }
                } else if (notEndAndMatch("PRECISION, SCALE")) {
                    discard();
                    out.append("NUMERIC(PRECISION, SCALE)");
                } else if (notEndAndMatch("VARCHAR2")) {
                    discardWithoutTop();
                    out.append("VARCHAR");
                    if (notEndAndMatch('(')) {
                        discard();
                        clearOutBuffer();
                        // Only the digits of the length survive, so VARCHAR2(200 BYTE) gives
                        // VARCHAR(200, and the ')' follows on a later pass as in the NUMERIC case.
                        for (; notEndAndNotMatch(')');) {
                            if (notEndAndMatchER("\\d")) {
                                consumeOutBuffer();
                            }
                            discard();
                        }

                        out.append("(" + getOutBuffer());
                    }
                } else if (notEndAndMatch("CHAR")) {
                    // CHAR lengths are cut down to their digits in the same way, so CHAR(1 CHAR)
                    // keeps only 1.
                    consumeWithoutTop();

                    if (notEndAndMatch('(')) {
                        discard();
                        clearOutBuffer();
                        for (; notEndAndNotMatch(')');) {
                            if (notEndAndMatchER("\\d")) {
                                consumeOutBuffer();
                            }
                            discard();
                        }

                        out.append("(" + getOutBuffer());
                    }
                } else if (notEndAndMatch("CREATE SEQUENCE ")) {
                    // The sequence name is read up to whitespace inside this branch, so the
                    // PJECALC. branch is not applied to it. Of the options, only START WITH and
                    // its digits are taken; the rest is dropped up to the ';', which the ';'
                    // branch handles on the next pass.
                    consumeWithoutTop();
                    for (; notEndAndNotMatchER("\\s");) {
                        consume();
                    }
                    for (; notEndAndMatchER("\\s");) {
                        consume();
                    }

                    for (; notEndAndNotMatch(';');) {
                        if (notEndAndMatch("START WITH ")) {
                            consumeWithoutTop();
                            for (; notEndAndMatchER("\\d");) {
                                consume();
                            }
                        }
                        discard();
                    }
                } else if (notEndAndMatch("CREATE TABLE")) {
                    // The table name, after an optional PJECALC. prefix, is collected into the
                    // buffer and kept as lastTable for the IID and RVL lookups of the columns that
                    // follow.
                    for (clearOutBuffer(), consumeWithoutTop(); notEndAndMatchER("\\s");) {
                        consume();
                    }
                    if (notEndAndMatch("PJECALC.")) {
                        discardWithoutTop();
                    }
                    for (; notEndAndMatchER("\\w");) {
                        consumeOutBuffer();
                        consume();
                    }
                    lastTable = getOutBuffer();
                    consumeOutBuffer();
                } else if (notEndAndMatch("ALTER TABLE")) {
                    clearOutBuffer();
                    discard();
                    if (notEndAndMatch("PJECALC.")) {
                        discardWithoutTop();
                    }
                    for (; notEndAndMatchER("\\w");) {
                        consumeOutBuffer();
                        discard();
                    }
                    consumeOutBuffer();
                    if (notEndAndMatch(" ADD (")) {
                        String prefix = getOutBuffer() + "ADD ";
                        clearOutBuffer();
                        startBalance();
                        // A depth counter rises on '(' and falls on ')', so a comma inside PRIMARY
                        // KEY (A, B) does not split the list. The loop ends only at a ')' at depth
                        // zero, the one closing the ADD list. E.g. ADD (CONSTRAINT P PRIMARY KEY
                        // (A, B), CONSTRAINT U UNIQUE (C)) yields two ALTER TABLE statements.
                        for (; notEndAndNotMatch(')') || isNotBalanced();) {
                            if (notEndAndMatch('(')) {
                                consumeOutBuffer();
                                incBalance();
                                discard();
                            } else if (notEndAndMatch(')')) {
                                consumeOutBuffer();
                                decBalance();
                                discard();
                            } else if (notEndAndMatch(',') && isBalanced()) {
                                out.append("ALTER TABLE " + prefix + getOutBuffer() + ";\n");
                                discard();
                                clearOutBuffer();
                            } else {
                                consumeOutBuffer();
                                discard();
                            }
                        }

                        // The last item gets no ';' here; the one after the closing parenthesis in
                        // the source is passed through by the ';' branch. USING INDEX becomes
                        // INDEX and ENABLE VALIDATE is removed.
                        out.append("ALTER TABLE " + prefix + getOutBuffer()
                                .replaceAll("USING INDEX", "INDEX")
                                .replaceAll("ENABLE VALIDATE", "")
                                + "\n");
                        discard();
                    } else {
                        // Other ALTER TABLE forms pass through with the same two clause rewrites.
                        out.append("ALTER TABLE " + getOutBuffer()
                                .replaceAll("USING INDEX", "INDEX")
                                .replaceAll("ENABLE VALIDATE", ""));
                    }
                } else if (notEndAndMatch("to_char(")) {
                    // The whole to_char call, up to and including the first ')', becomes
                    // CURRENT_DATE.
                    for (discard(); notEndAndNotMatch(')');) {
                        discard();
                    }
                    discard();
                    out.append("CURRENT_DATE");
                } else if (notEndAndMatch("TO_DATE('")) {
                    // The literal's text is buffered, and the format argument after it is dropped
                    // through the closing ')'.
                    for (clearOutBuffer(); notEndAndNotMatch('\'');) {
                        consumeOutBuffer();
                        discard();
                    }
                    for (; notEndAndNotMatch(')');) {
                        discard();
                    }
                    discard();
                    String str = getOutBuffer();
                    // A blank literal becomes NULL. Any other is parsed with a fixed month-first
                    // pattern and the 'pt' locale, whatever format the source gave. E.g.
                    // 01/31/2020 10:00:00 gives PARSEDATETIME ('01/31/2020 10:00:00','MM/dd/yyyy
                    // HH:mm:ss', 'pt').
                    if (str.trim().equals("")) {
                        out.append("NULL");
                    } else {
                        out.append("PARSEDATETIME ('" + str + "','MM/dd/yyyy HH:mm:ss', 'pt')");
                    }
                } else if (notEndAndMatch("GRANT SELECT ON")) {
                    // Each GRANT kind is dropped whole, through its ';'.
                    for (discard(); notEndAndNotMatch(';');) {
                        discard();
                    }
                    discard();
                } else if (notEndAndMatch("GRANT INSERT ON")) {
                    for (discard(); notEndAndNotMatch(';');) {
                        discard();
                    }
                    discard();
                } else if (notEndAndMatch("GRANT UPDATE ON")) {
                    for (discard(); notEndAndNotMatch(';');) {
                        discard();
                    }
                    discard();
                } else if (notEndAndMatch("GRANT DELETE ON")) {
                    for (discard(); notEndAndNotMatch(';');) {
                        discard();
                    }
                    discard();
                } else if (notEndAndMatch("SET DEFINE OFF;")) {
                    // These SQL*Plus and storage directives are dropped from the output.
                    discard();
                } else if (notEndAndMatch("TABLESPACE TBS_GERAL")) {
                    discard();
                } else if (notEndAndMatch("RESULT_CACHE (MODE DEFAULT);")) {
                    discard();
                } else if (notEndAndMatch("PJECALC.")) {
                    // Schema prefixes are removed wherever they appear outside the branches that
                    // read names themselves.
                    discardWithoutTop();
                } else if (notEndAndMatch("Set define off;")) {
                    discard();
                } else if (notEndAndMatch("PJECALC_TESTE")) {
                    discard();
                } else {
                    // Anything unmatched goes through one character at a time.
                    consume();
                }
            }

            out.append("SET REFERENTIAL_INTEGRITY TRUE;\n");
        } catch (Exception e) {
            // Any failure is rethrown carrying only its message, and the closing SET
            // REFERENTIAL_INTEGRITY TRUE is then not written.
            throw new Ora4h2ParseException(e.getMessage());
        }
    }
}
