/*
 * Runs Ora4h2.main with the destination first and then two input scripts, and compares the whole
 * H2 script it writes. Each input's result is wrapped in SET REFERENTIAL_INTEGRITY FALSE and TRUE.
 * The schema is written as ISO-8859-1 and the inserts as UTF-8 with a byte-order mark, yet both
 * accented texts must come out the same when the output is read as UTF-8.
 */
package br.jus.trt8.pjecalcsa.ora4h2;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Ora4h2Test
{
	@Rule
	public TemporaryFolder pasta = new TemporaryFolder();

	@Test
	public void converteEsquemaEInsercoesDoOracleParaH2() throws Exception
	{
		final File esquema = pasta.newFile("GeracaoDoEsquema.sql");
		// NUMBER(10) NOT NULL must become BIGINT, while NUMBER(10) without it and bare NUMBER
		// become INTEGER. VARCHAR2 and CHAR lose BYTE, and NUMBER(15,2) becomes NUMERIC. The
		// PJECALC. prefix goes, the GRANT line becomes a blank line, the sequence keeps only START
		// WITH, and the two-constraint ALTER is split into one statement each.
		Files.write(esquema.toPath(), ("CREATE TABLE PJECALC.TBCALCULO\n(\n"
				+ "  IIDCALCULO NUMBER(10) NOT NULL,\n  IIDSETOR NUMBER(10),\n  SNOME VARCHAR2(200 BYTE),\n"
				+ "  SATIVO CHAR(1 BYTE),\n  DVALOR NUMBER(15,2),\n  NQTD NUMBER\n);\n-- Cálculo\n"
				+ "CREATE SEQUENCE SQCALCULO START WITH 100 MAXVALUE 999 MINVALUE 1 NOCACHE;\n"
				+ "GRANT SELECT ON TBCALCULO TO OUTRO;\n"
				+ "ALTER TABLE PJECALC.TBCALCULO ADD (CONSTRAINT PK_CALC PRIMARY KEY (IIDCALCULO), CONSTRAINT UQ_NOME UNIQUE (SNOME));\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		final File insercoes = pasta.newFile("TBTODAS.sql");
		// A full TO_DATE must become PARSEDATETIME with Java pattern letters and a locale, and a
		// blank TO_DATE must become NULL. Short quoted dates are zero-padded, so '1/2/03' becomes
		// '01/02/03' with dd/MM/yy and '5/7/2010' becomes '05/07/2010' with dd/MM/yyyy. The
		// doubled quote survives and the byte-order mark is dropped.
		Files.write(insercoes.toPath(), ("\uFEFFInsert into PJECALC.TBCALCULO (IIDCALCULO,SNOME,DDATA,DVAZIA,DCURTA,DLONGA) "
				+ "values (1,'d''Ávila',TO_DATE('03/15/2010 00:00:00', 'MM/DD/YYYY HH24:MI:SS'),TO_DATE(' ', 'MM/DD/YYYY'),"
				+ "'1/2/03','5/7/2010');\n").getBytes(StandardCharsets.UTF_8));
		final File destino = new File(pasta.getRoot(), "h2.sql");

		Ora4h2.main(new String[] { destino.getPath(), esquema.getPath(), insercoes.getPath() });

		assertEquals("SET REFERENTIAL_INTEGRITY FALSE;\nCREATE TABLE TBCALCULO\n(\n"
				+ "  IIDCALCULO BIGINT NOT NULL,\n  IIDSETOR INTEGER,\n  SNOME VARCHAR(200),\n"
				+ "  SATIVO CHAR(1),\n  DVALOR NUMERIC(15,2),\n  NQTD INTEGER\n);\n-- Cálculo\n"
				+ "CREATE SEQUENCE SQCALCULO START WITH 100;\n\n"
				+ "ALTER TABLE TBCALCULO ADD CONSTRAINT PK_CALC PRIMARY KEY (IIDCALCULO);\n"
				+ "ALTER TABLE TBCALCULO ADD  CONSTRAINT UQ_NOME UNIQUE (SNOME)\n;\n"
				+ "SET REFERENTIAL_INTEGRITY TRUE;\nSET REFERENTIAL_INTEGRITY FALSE;\n"
				+ "Insert into TBCALCULO (IIDCALCULO,SNOME,DDATA,DVAZIA,DCURTA,DLONGA) values (1,'d''Ávila',"
				+ "PARSEDATETIME ('03/15/2010 00:00:00','MM/dd/yyyy HH:mm:ss', 'pt'),NULL,"
				+ "parsedatetime ('01/02/03','dd/MM/yy' ),parsedatetime ('05/07/2010','dd/MM/yyyy' ));\n"
				+ "SET REFERENTIAL_INTEGRITY TRUE;\n", new String(Files.readAllBytes(destino.toPath()), StandardCharsets.UTF_8));
	}
}
