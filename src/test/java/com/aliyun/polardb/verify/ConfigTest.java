/*
 * Tests how configuration text becomes settings, how reason.csv is parsed, and Db's SQL helpers.
 * The helper file writes UTF-8 text into a fresh temporary file, and config loads that file
 * through VerifyConfig.load. JSON and properties text arrive in the same kind of temporary file,
 * so the loader tells the two formats apart by content; JSON with leading spaces before the brace
 * still counts as JSON. Each test then reads settings back through accessors or get(key, default).
 */
package com.aliyun.polardb.verify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** VerifyConfig, reason.csv and Db's SQL helpers. */
public class ConfigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private VerifyConfig config(String text) throws IOException {
        return VerifyConfig.load(file(text));
    }

    @Test
    public void jsonMapsOntoPropertyKeys() throws Exception {
        // Nested JSON flattens onto property keys: destination.url is read as polar.url, and
        // log.dir and report.dir keep their names. A null source password yields the destination's
        // "pw". The top-level key "migration.username" is not mapped, so get returns the supplied
        // null.
        VerifyConfig c = config("  {\"source\": {\"url\": \"jdbc:oracle:thin:@h:1:o\", \"username\": \"u\", \"password\": null},"
            + " \"destination\": {\"url\": \"jdbc:polardb://h:2/p\", \"password\": \"pw\"}, \"log\": {\"dir\": \"l\"},"
            + " \"report\": {\"dir\": \"r\"}, \"check\": {\"schemas\": [\"hr\", \"sales\"]}, \"migration.username\": \"dts\"}");
        assertEquals("jdbc:oracle:thin:@h:1:o", c.sourceUrl());
        assertEquals("u", c.sourceUsername());
        assertEquals("pw", c.sourcePassword());
        assertEquals("jdbc:polardb://h:2/p", c.get("polar.url", ""));
        assertEquals("l", c.get("log.dir", ""));
        assertEquals("r", c.get("report.dir", ""));
        assertArrayEquals(new String[] {"HR", "SALES"}, c.schemas());
        assertNull(c.get("migration.username", null));
        assertFalse(c.sourceIsPolar());
        assertEquals("Oracle", c.sourceLabel());
        // When both forms are present, the flat "check.schemas" key wins over the nested one, and
        // a comma string inside JSON is split like a property value.
        assertArrayEquals(new String[] {"X"}, config("{\"check\": {\"schemas\": \"a,b\"}, \"check.schemas\": \"x\"}").schemas());
        assertArrayEquals(new String[] {"A", "B"}, config("{\"check\": {\"schemas\": \"a,b\"}}").schemas());
        // An object where a string is expected must raise IOException with the "Invalid JSON
        // configuration: " prefix rather than be turned into text.
        try {
            config("{\"source\": {\"url\": {\"nested\": 1}}}");
            throw new AssertionError("an object as a URL was accepted");
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid JSON configuration: "));
        }
    }

    @Test
    public void schemaListAndSourceKind() throws Exception {
        // Entries are trimmed and upper-cased. "*", an empty value and an absent key all give an
        // empty array.
        assertArrayEquals(new String[] {"HR", "SALES"}, config("check.schemas= hr , Sales").schemas());
        assertArrayEquals(new String[0], config("check.schemas=*").schemas());
        assertArrayEquals(new String[0], config("check.schemas=").schemas());
        assertArrayEquals(new String[0], config("# none").schemas());
        // The properties text is read as UTF-8, so the accented characters come back unchanged.
        assertEquals("\u00e9t\u00e9", config("migration.username=\u00e9t\u00e9").get("migration.username", ""));
        // The source counts as PolarDB for a jdbc:postgresql URL in any letter case, or for
        // source.type=PolarDB even when only oracle.url is given. source.type=oracle keeps it
        // Oracle.
        assertTrue(config("source.url=JDBC:POSTGRESQL://h/d").sourceIsPolar());
        assertTrue(config("oracle.url=jdbc:oracle:thin:@h:1:o\nsource.type=PolarDB").sourceIsPolar());
        assertFalse(config("source.url=jdbc:oracle:thin:@h:1:o\nsource.type=oracle").sourceIsPolar());
        assertEquals("Source PolarDB", config("source.url=jdbc:polardb://h/d").sourceLabel());
    }

    @Test
    public void firstPresentSourceKeyWins() throws Exception {
        // The pairs prove this URL order: source.polar.url before polar.source.url, before
        // oracle.url, before polar.url, with source.url ahead of oracle.url. A key wins once it is
        // present, even with an empty value.
        assertEquals("o", config("oracle.url=o\npolar.url=p").sourceUrl());
        assertEquals("ps", config("polar.source.url=ps\noracle.url=o").sourceUrl());
        assertEquals("sp", config("source.polar.url=sp\npolar.source.url=ps").sourceUrl());
        assertEquals("p", config("polar.url=p").sourceUrl());
        assertEquals("", config("source.url=\noracle.url=o").sourceUrl());
        // The username keys resolve on their own, whichever URL key won: oracle.username beats
        // polar.username even when source.url is set.
        assertEquals("ou", config("source.url=s\noracle.username=ou\npolar.username=pu").sourceUsername());
    }

    @Test
    public void customReasonsScopedOverWildcard() throws Exception {
        // The lower-case header row, the '#' line and the one-field LONELY line produce no
        // entries. The scoped "app,emp" line beats the schema-less "EMP" line for APP. Its
        // trailing comma stays inside the reason, and names match after trimming and ignoring
        // case.
        CustomReasons reasons = CustomReasons.load(file("schema,object_name,reason\n# APP,EMP,commented\nEMP,Dropped on purpose\n"
            + "app,emp ,Kept, elsewhere\nLONELY\n"));
        assertEquals("Kept, elsewhere", reasons.get("APP", "EMP"));
        assertEquals("Dropped on purpose", reasons.get("hr", "emp"));
        assertNull(reasons.get("APP", "LONELY"));
        assertNull(reasons.get("SCHEMA", "OBJECT_NAME"));
        // A reason file that does not exist gives an empty lookup instead of an exception.
        assertNull(CustomReasons.load(new File(tmp.getRoot(), "missing.csv")).get("APP", "EMP"));
    }

    @Test
    public void sqlListsAndIdentifiers() {
        // Each value is wrapped in single quotes, with quotes inside it doubled, as in O'B
        // becoming 'O''B'.
        assertEquals("('A','O''B')", Db.in(new String[] {"A", "O'B"}));
        try {
            Db.in(new String[0]);
            throw new AssertionError("an empty IN list was built");
        } catch (IllegalArgumentException expected) {
            // "()" is not valid SQL
        }
        // val trims the text, strips the double quotes and upper-cases it; null becomes an empty
        // string.
        assertEquals("EMP", Db.val(" \"Emp\" "));
        assertEquals("", Db.val(null));
    }
}
