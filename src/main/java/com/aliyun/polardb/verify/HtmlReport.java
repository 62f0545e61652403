/*
 * Builds self-contained HTML comparison reports, with inline CSS and JavaScript, and writes them
 * to disk. The public entry points are structure and privileges. Each wraps its row lists in named
 * Table objects, keeping insertion order, and passes them to page. page renders the connection
 * header, an optional distribution summary and one tab per table. It then renders each table's
 * filter controls and rows through table, searchSelect, checkbox and select. Rows are plain String
 * arrays read by header position through cell and value. Browser-side filtering depends on data-*
 * attributes and element ids that the Java code and the emitted script must keep in step.
 */
package com.aliyun.polardb.verify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Static-only helper: each public method builds one whole HTML string in memory and writes it out
 * through write, keeping no state between calls.
 */
final class HtmlReport {

    /**
     * Generate HTML report and return the report file path
     * 生成HTML报告并返回报告文件路径
     */
    static String structure(List<String[]> r, List<String[]> schemas, VerifyConfig c, String logPath)
        throws IOException {
        // Uses "N/A" for the source version and for every PolarDB version field, so the header
        // still has all its rows when no version query was run.
        return structure(r, schemas, c, logPath, "N/A", unavailablePolarVersions());
    }

    /**
     * Each row of r is expected to follow the six Objects headers (schema, name, subobject, type,
     * location, reason). Column 0 and column 3 are also read by position for the distribution
     * summary. The Schemas table is inserted first, so it becomes tab0 and opens active, and
     * Objects becomes tab1.
     */
    static String structure(List<String[]> r,
                            List<String[]> schemas,
                            VerifyConfig c,
                            String logPath,
                            String sourceVersion,
                            Map<String, String> polarVersions)
        throws IOException {
        // The file name combines the database segment of polar.url with a timestamp. For example,
        // a polar.url ending in "/orders" under the default "reports" directory gives
        // reports/structure_comparison_orders_<timestamp>.html.
        String path = new File(c.get("report.dir", "reports"),
            "structure_comparison_" + database(c.get("polar.url", "polardb")) + "_"
                + ToolLog.timestamp() + ".html").getPath();
        // LinkedHashMap keeps insertion order, and page numbers the tabs tab0, tab1 and so on in
        // that order, which also drives the tab2/tab3 column-width CSS.
        Map<String, Table> tables = new LinkedHashMap<String, Table>();
        tables.put("Schemas", new Table(new String[]{"Schema","Location","Reason"}, schemas));
        tables.put("Objects", new Table(new String[]{"Schema","Object Name","Subobject","Type","Location","Reason"}, r));
        // The "Objects" key is what makes page add the object distribution summary, so renaming it
        // would drop that section and the Objects-specific filters in table.
        write(path, page(c.sourceLabel() + " vs PolarDB Object Comparison Report", c, tables, "Schemas", schemaScope(c),
            sourceVersion, polarVersions));
        return path;
    }

    /**
     * Generate privileges HTML report (tabbed) and return the report file path
     * 生成权限 HTML 报告（分标签页）并返回报告文件路径
     */
    static String privileges(Map<String, List<String[]>> groups, VerifyConfig c, String logPath)
        throws IOException {
        // Same defaulting as the structure overload: every version field shows "N/A".
        return privileges(groups, c, logPath, "N/A", unavailablePolarVersions());
    }

    /**
     * Each map key becomes both a tab title and the selector for its column headers. The map's own
     * iteration order decides the tab order.
     */
    static String privileges(Map<String, List<String[]>> groups,
                             VerifyConfig c,
                             String logPath,
                             String sourceVersion,
                             Map<String, String> polarVersions)
        throws IOException {
        // The file name is built like the structure report's, with the prefix user_privilege_.
        String path = new File(c.get("report.dir", "reports"),
            "user_privilege_" + database(c.get("polar.url", "polardb")) + "_"
                + ToolLog.timestamp() + ".html").getPath();
        Map<String, Table> tables = new LinkedHashMap<String, Table>();
        // Group names not known to headers fall back to the generic five-column layout. That
        // layout has no Location column, so such rows get an empty location.
        for (Map.Entry<String, List<String[]>> group : groups.entrySet()) {
            tables.put(group.getKey(), new Table(headers(group.getKey(), c.sourceLabel()), group.getValue()));
        }
        write(path, page(c.sourceLabel() + " vs PolarDB User Privilege Comparison Report", c, tables, "Scope",
            privilegeScope(c), sourceVersion, polarVersions));
        return path;
    }

    /**
     * Returns N/A for every PolarDB version field.
     * 为每个 PolarDB 版本字段返回 N/A。
     */
    static private Map<String, String> unavailablePolarVersions() {
        // These three keys are exactly the ones page looks up. A key missing from a caller's map
        // makes get return null, which e renders as an empty cell.
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String label : Arrays.asList("polar_version", "polardb_version", "polar_release_date")) {
            result.put(label, "N/A");
        }
        return result;
    }

    /**
     * Picks column headers from the group label, and the order must match the order of values in
     * each row. table later locates the Location, Type and Subobject columns by these header
     * names, not by position.
     */
    static private String[] headers(String label, String source) {
        if ("Users".equals(label)) {
            return new String[]{"Username", source + " Profile", "PolarDB Profile", "Location", "Reason"};
        }
        if ("Roles".equals(label)) {
            return new String[]{"Role", "Location", "Reason"};
        }
        if ("Role Privileges".equals(label)) {
            return new String[]{"Grantee", "Granted Role", "Location", "Reason"};
        }
        if ("System Privileges".equals(label)) {
            return new String[]{"Grantee", "Privilege", "Location", "Reason"};
        }
        if ("Table Privileges".equals(label)) {
            return new String[]{"Grantee", "Table (SCHEMA.TABLE)", "Type", source + " Privileges",
                "PolarDB Privileges", "Location", "Reason"};
        }
        // The fallback covers labels such as "Migration Account Grants". Here Object Schema is
        // column 1 and Object Name is column 2, which matches the a=1, z=2 search columns that
        // table uses for that title.
        return new String[]{"Privilege Type", "Object Schema", "Object Name", "Privilege Detail", "Reason"};
    }

    /**
     * Renders a standalone single-table object report with its own styles and script, independent
     * of page. Summary rows come from appendStructureSummary, and each detail row carries data-*
     * flags that the inline filterTable script reads.
     */
    static private String structurePage(List<String[]> r, VerifyConfig c) {
        // TreeSet both removes duplicates and sorts the schema and type values used for the filter
        // dropdowns. An empty cell becomes an empty option.
        SortedSet<String> schemas = new TreeSet<String>();
        SortedSet<String> types = new TreeSet<String>();
        for (String[] x : r) { schemas.add(cell(x,0)); types.add(cell(x,3)); }
        StringBuilder h = new StringBuilder();
        String source = c.sourceLabel();
        String title = source + " vs PolarDB Object Comparison Report";
        h.append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>")
         .append(e(title)).append("</title>");
        h.append("<style>*{margin:0;padding:0;box-sizing:border-box}body{font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Arial,sans-serif;background:#f5f5f5;padding:20px}")
         .append(".container{max-width:1800px;margin:auto;background:#fff;border-radius:8px;box-shadow:0 2px 8px #0000001a;padding:30px}h1{color:#333;margin-bottom:10px;font-size:28px}")
         .append(".subtitle{color:#666;margin-bottom:20px;font-size:14px}.connection-info,.summary-section{margin-bottom:25px;background:#fafafa;border:1px solid #e8e8e8;border-radius:4px;padding:15px 20px}")
         .append(".connection-row{display:grid;grid-template-columns:290px 1fr;gap:16px;margin:8px 0;word-break:break-all}.summary-section{padding:0;background:#fff}")
         .append(".summary-title{background:#fafafa;padding:12px 20px;border-bottom:1px solid #e8e8e8;font-weight:bold;font-size:16px}.summary-table,#dataTable{width:100%;border-collapse:collapse}")
         .append(".summary-table th,.summary-table td{padding:10px 15px;border-bottom:1px solid #f0f0f0;text-align:left;font-size:13px}.summary-table th,#dataTable thead{background:#fafafa}.row-schema{background:#f9f9f9;font-weight:bold}")
         .append(".count-both{color:#52c41a;font-weight:bold}.count-oracle{color:#fa8c16;font-weight:bold}.count-polar{color:#1890ff;font-weight:bold}.stats-cards{display:flex;gap:20px;margin-bottom:20px}")
         .append(".stat-card{flex:1;text-align:center;padding:15px;border-radius:6px;border:1px solid #ddd}.stat-card.both{background:#f6ffed;border-color:#b7eb8f}.stat-card.oracle{background:#fff7e6;border-color:#ffd591}.stat-card.polar{background:#e6f7ff;border-color:#91d5ff}")
         .append(".num{font-size:24px;font-weight:bold;display:block}.lab{font-size:13px;color:#666}")
         .append(".controls{display:flex;flex-wrap:nowrap;gap:15px;margin-bottom:20px;padding:15px;background:#fafafa;border-radius:6px;align-items:center;overflow-x:auto}")
         .append(".filter-group{display:flex;gap:8px;align-items:center;flex-shrink:0}.filter-group label{font-weight:500;color:#555;font-size:14px}select,button{padding:8px 12px;border:1px solid #ddd;border-radius:4px;font-size:14px;cursor:pointer}")
         .append("select{min-width:150px}button{background:#1890ff;color:#fff;border:0}#langBtn{background:#722ed1}#dataTable thead{position:sticky;top:0;z-index:10}")
         .append("#dataTable th{padding:12px 8px;text-align:left;border-bottom:2px solid #e8e8e8;font-size:13px}#dataTable td{padding:10px 8px;border-bottom:1px solid #f0f0f0;font-size:13px}")
         .append("tr.in-both{background:#f6ffed}tr.only-oracle{background:#fff7e6}tr.only-polar{background:#e6f7ff}tr.column-mismatch{background:#fff1f0}")
         .append(".location-badge{padding:2px 8px;border-radius:3px;font-size:12px;display:inline-block}.badge-both{background:#b7eb8f;color:#135200}.badge-oracle{background:#ffd591;color:#874d00}.badge-polar{background:#91d5ff;color:#003a8c}.badge-mismatch{background:#ffccc7;color:#a8071a}</style></head><body><div class=\"container\"><h1 id=\"title\">")
            .append(e(title)).append("</h1><p class=\"subtitle\" id=\"subtitle\">Comparison completed at: ").append(displayTime()).append("</p><div class=\"connection-info\"><div class=\"connection-row\"><strong>")
               .append(e(source)).append(" Database:</strong><span>").append(e(c.sourceIsPolar()?c.get("source.polar.url", c.get("polar.url","N/A")):c.get("oracle.url","N/A"))).append("</span></div>")
               .append("<div class=\"connection-row\"><strong>PolarDB Database:</strong><span>").append(e(c.get("polar.url","N/A")))
               .append("</span></div><div class=\"connection-row\"><strong>Check Schemas:</strong><span>").append(e(c.get("check.schemas",""))).append("</span></div></div>");
        // Column order here must match the counter order in appendStructureSummary: IN_BOTH, DIFF,
        // ONLY_IN_ORACLE, then the last bucket.
        h.append("<div class=\"summary-section\"><div class=\"summary-title\" id=\"summaryTitle\">Object Distribution Summary</div><table class=\"summary-table\"><thead><tr><th>Schema</th><th id=\"typeHead\">Object Type</th><th>In Both (IN_BOTH)</th><th>Different (DIFFERENT)</th><th>Only in ").append(e(source)).append(" (ONLY_IN_ORACLE)</th><th>Only in PolarDB (ONLY_IN_POLAR)</th><th>Total</th></tr></thead><tbody>");
        appendStructureSummary(h, r);
        h.append("</tbody></table></div>");
        // The cards start at 0 and are filled by the script's filterTable call when the page
        // loads. They count only visible rows in three of the locations.
        h.append("<div class=\"stats-cards\"><div class=\"stat-card both\"><span class=\"num\" id=\"stat-both\">0</span><span class=\"lab\" id=\"lab-both\">In Both</span></div><div class=\"stat-card oracle\"><span class=\"num\" id=\"stat-oracle\">0</span><span class=\"lab\" id=\"lab-oracle\">Only ").append(e(source)).append("</span></div><div class=\"stat-card polar\"><span class=\"num\" id=\"stat-polar\">0</span><span class=\"lab\" id=\"lab-polar\">Only PolarDB</span></div></div>");
        h.append("<div class=\"controls\"><div class=\"filter-group\"><label id=\"schemaLabel\">Schema:</label><select id=\"filterSchema\" onchange=\"filterTable()\"><option value=\"all\">All</option>");
        for (String s: schemas) h.append("<option value=\"").append(e(s)).append("\">").append(e(s)).append("</option>");
        h.append("</select></div><div class=\"filter-group\"><label id=\"typeLabel\">Object Type:</label><select id=\"filterType\" onchange=\"filterTable()\"><option value=\"all\">All</option>");
        for (String t: types) h.append("<option value=\"").append(e(t)).append("\">").append(e(t)).append("</option>");
        // Option values are the raw location codes compared against data-location. All four hide
        // checkboxes start checked, so built-in, partition, MV-table and invalid rows are hidden
        // at first.
        h.append("</select></div><div class=\"filter-group\"><label id=\"locLabel\">Location:</label><select id=\"filterLocation\" onchange=\"filterTable()\"><option value=\"all\">All</option><option value=\"IN_BOTH\">In Both</option><option value=\"DIFF\">Different</option><option value=\"ONLY_IN_ORACLE\">Only ").append(e(source)).append("</option><option value=\"ONLY_IN_POLAR\">Only PolarDB</option></select></div><div class=\"filter-group\"><input type=\"checkbox\" id=\"hideSystem\" checked onchange=\"filterTable()\"><label id=\"builtinLabel\">Hide Built-in Objects</label></div><div class=\"filter-group\"><input type=\"checkbox\" id=\"hidePartition\" checked onchange=\"filterTable()\"><label id=\"partLabel\">Hide Partition Objects</label></div><div class=\"filter-group\"><input type=\"checkbox\" id=\"hideMVTable\" checked onchange=\"filterTable()\"><label id=\"mvLabel\">Hide MV Tables</label></div><div class=\"filter-group\"><input type=\"checkbox\" id=\"hideInvalid\" checked onchange=\"filterTable()\"><label id=\"invalidLabel\">Hide Invalid Objects</label></div><div style=\"flex-grow:1\"></div><button id=\"langBtn\" onclick=\"toggleLanguage()\">切换语言 / Switch Language</button></div>");
        h.append("<table id=\"dataTable\"><thead><tr><th>Schema</th><th id=\"objHead\">Object Name</th><th id=\"subHead\">Subobject</th><th id=\"kindHead\">Type</th><th id=\"locationHead\">Location</th><th id=\"reasonHead\" style=\"width:350px\">Reason</th></tr></thead><tbody>");
        // Rows are emitted in input order. Any location other than the three named codes,
        // including DIFF or empty, gets the mismatch row colour and badge.
        for (String[] x: r) {
            String l=cell(x,4), t=cell(x,3), n=cell(x,1), sub=cell(x,2), reason=cell(x,5);
            boolean system=structureBuiltin(x);
            boolean partition=t.contains("PARTITION");
            // A TABLE row is flagged as an MV table when some MATERIALIZED VIEW row in the same
            // list has the same name. hasMaterializedView scans the whole list for each TABLE row,
            // so the cost grows with rows times tables.
            boolean mv="TABLE".equals(t)&&hasMaterializedView(r,n);
            boolean invalid=invalid(x);
            // Maps the location code to a row class, for example ONLY_IN_POLAR to only-polar.
            // Unknown codes fall through to column-mismatch.
            String cls="IN_BOTH".equals(l)?"in-both":"ONLY_IN_ORACLE".equals(l)?"only-oracle":"ONLY_IN_POLAR".equals(l)?"only-polar":"column-mismatch";
            String badge="IN_BOTH".equals(l)?"badge-both":"ONLY_IN_ORACLE".equals(l)?"badge-oracle":"ONLY_IN_POLAR".equals(l)?"badge-polar":"badge-mismatch";
            h.append("<tr class=\"").append(cls).append("\" data-schema=\"").append(e(cell(x,0))).append("\" data-type=\"").append(e(t))
             .append("\" data-location=\"").append(e(l)).append("\" data-sys=\"").append(system)
             .append("\" data-partition=\"").append(partition).append("\" data-mv=\"").append(mv).append("\" data-invalid=\"").append(invalid).append("\"><td>").append(e(cell(x,0)))
             .append("</td><td>").append(e(n))
             .append("</td><td>").append(e(sub.length()==0?"-":sub))
             .append("</td><td>").append(e(t))
             .append("</td><td><span class=\"location-badge ").append(badge).append("\">").append(e(label(l,source))).append("</span></td><td>")
             .append(e(reason.length()==0?"-":reason)).append("</td></tr>");
        }
        // filterTable shows a row only when every active filter passes. Hide boxes compare the
        // data flag against the string 'false', because booleans are appended as text.
        // toggleLanguage swaps label text by position: the i-th entry of each language array goes
        // to the i-th id in the list, so all three lists must stay the same length and order.
        h.append("</tbody></table></div><script>var zh=false;function filterTable(){var s=document.getElementById('filterSchema').value,t=document.getElementById('filterType').value,l=document.getElementById('filterLocation').value,hs=document.getElementById('hideSystem').checked,hp=document.getElementById('hidePartition').checked,hm=document.getElementById('hideMVTable').checked,hi=document.getElementById('hideInvalid').checked,b=0,o=0,p=0;document.querySelectorAll('#dataTable tbody tr').forEach(function(r){var ok=(s==='all'||r.dataset.schema===s)&&(t==='all'||r.dataset.type===t)&&(l==='all'||r.dataset.location===l)&&(!hs||r.dataset.sys==='false')&&(!hp||r.dataset.partition==='false')&&(!hm||r.dataset.mv==='false')&&(!hi||r.dataset.invalid==='false');r.style.display=ok?'':'none';if(ok){if(r.dataset.location==='IN_BOTH')b++;else if(r.dataset.location==='ONLY_IN_ORACLE')o++;else if(r.dataset.location==='ONLY_IN_POLAR')p++;}});document.getElementById('stat-both').textContent=b;document.getElementById('stat-oracle').textContent=o;document.getElementById('stat-polar').textContent=p}function toggleLanguage(){zh=!zh;var x=zh?['对象分布统计概览','Schema:','对象类型:','对比结果:','隐藏内置对象','隐藏分区对象','隐藏物化视图表','隐藏非法对象','对象名称','子对象','类型','对比结果','原因说明','两者都有','Only ")
           .append(e(source)).append("','Only PolarDB']:['Object Distribution Summary','Schema:','Object Type:','Location:','Hide Built-in Objects','Hide Partition Objects','Hide MV Tables','Hide Invalid Objects','Object Name','Subobject','Type','Location','Reason','In Both','Only ")
           .append(e(source)).append("','Only PolarDB'];['summaryTitle','schemaLabel','typeLabel','locLabel','builtinLabel','partLabel','mvLabel','invalidLabel','objHead','subHead','kindHead','locationHead','reasonHead','lab-both','lab-oracle','lab-polar'].forEach(function(id,i){document.getElementById(id).textContent=x[i]})}filterTable()</script></body></html>");
        return h.toString();
    }

    /**
     * A row counts as built-in if the shared builtin test passes using the Objects headers, or if
     * its upper-cased name starts with one of the listed prefixes or contains "$" anywhere.
     */
    static private boolean structureBuiltin(String[] x) {
        String n=cell(x,1).toUpperCase(Locale.ROOT);
        return builtin(x,new String[]{"Schema","Object Name","Subobject","Type","Location","Reason"})||n.startsWith("SYS_")||n.startsWith("BIN$")||n.startsWith("AQ$")||n.startsWith("ISEQ$$")||n.startsWith("I_SNAP$")||n.startsWith("SNAP$")||n.startsWith("MLOG$")||n.startsWith("RUPD$")||n.contains("$");
    }
    /**
     * Exact, case-sensitive name match against column 1 of rows whose column 3 is "MATERIALIZED
     * VIEW".
     */
    static private boolean hasMaterializedView(List<String[]> r,String table){for(String[] x:r)if("MATERIALIZED VIEW".equals(cell(x,3))&&table.equals(cell(x,1)))return true;return false;}

    /**
     * Counts rows per schema and type pair for the structurePage summary, in the same column order
     * as its table header.
     */
    static private void appendStructureSummary(StringBuilder h,List<String[]> r){
        // Distribution statistics include every object type found, including tables.
        Map<String,int[]> m=new TreeMap<String,int[]>();
        // The unit-separator character joins schema and type into one key, so the TreeMap sorts by
        // schema first and then by type. Arrays are created lazily on first sight of a pair.
        for(String[] x:r){String k=cell(x,0)+'\u001f'+cell(x,3);int[] c=m.computeIfAbsent(k,v->new int[4]);String l=cell(x,4);
         // Only the exact codes IN_BOTH, DIFF and ONLY_IN_ORACLE have their own counters. Every
         // other value, including an empty location, lands in c[3].
         if("IN_BOTH".equals(l))c[0]++;else if("DIFF".equals(l))c[1]++;else if("ONLY_IN_ORACLE".equals(l))c[2]++;else c[3]++;}
        // The -1 limit keeps a trailing empty type. A key such as "HR" followed by the separator
        // and nothing else still splits into two parts, so p[1] exists.
        for(Map.Entry<String,int[]> e:m.entrySet()){String[] p=e.getKey().split("\u001f",-1);int[] c=e.getValue();
         h.append("<tr><td class=\"row-schema\">").append(e(p[0])).append("</td><td>").append(e(p[1]))
          .append("</td><td class=\"count-both\">").append(c[0]).append("</td><td>").append(c[1]).append("</td><td class=\"count-oracle\">").append(c[2])
          .append("</td><td class=\"count-polar\">").append(c[3]).append("</td><td><strong>").append(c[0]+c[1]+c[2]+c[3]).append("</strong></td></tr>");}
    }

    /**
     * A blank or whitespace-only check.schemas setting is shown as the default scope text.
     * Otherwise the trimmed value is shown.
     */
    static private String schemaScope(VerifyConfig c){
        String raw=c.get("check.schemas","").trim();
        return raw.length()==0?"All non-built-in schemas":raw;
    }

    /**
     * With no schema list, everything is in scope. With a list, only table privileges are
     * narrowed, and the message says so.
     */
    static private String privilegeScope(VerifyConfig c){
        String raw=c.get("check.schemas","").trim();
        if(raw.length()==0) return "All users, roles, and table privileges";
        return "All users and roles (table privileges limited to schemas: "+raw+")";
    }

    /**
     * Builds the tabbed page used by both public reports. Tables are rendered in map order as
     * tab0, tab1 and so on, with the first tab active. Each tab's controls use ids prefixed with
     * its tab id, which is how the shared script finds them.
     */
    static private String page(String title,VerifyConfig c,Map<String,Table> tables,String scopeLabel,String scope,
                               String sourceVersion,Map<String,String> polarVersions){
        StringBuilder h=new StringBuilder();
        h.append("<!DOCTYPE html><html lang=\"en\"><head><meta charset=\"UTF-8\">")
         .append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>")
         .append(e(title)).append("</title>");
        h.append("<style>*{box-sizing:border-box}body{margin:0;padding:20px;background:#f5f5f5;color:#333;")
         .append("font-family:-apple-system,BlinkMacSystemFont,'Segoe UI',Arial,sans-serif}.container{max-width:1900px;")
         .append("margin:auto;background:#fff;border-radius:8px;box-shadow:0 2px 8px #0000001a;padding:30px}")
         .append("h1{font-size:28px;margin:0 0 10px}.subtitle{color:#666;margin-bottom:20px}")
         .append(".connection-info{background:#f9f9f9;border:1px solid #e8e8e8;border-radius:4px;padding:15px 20px;margin-bottom:25px}")
         .append(".connection-info h3{font-size:15px;color:#333;margin:0 0 12px;font-weight:600}.conn-grid{display:grid;grid-template-columns:1fr 1fr;gap:15px}")
         .append(".conn-item{background:#fff;padding:10px 15px;border-radius:4px;border:1px solid #e0e0e0;min-width:0}.conn-item strong{display:block;font-size:12px;color:#555;margin-bottom:4px}")
         .append(".conn-item span{display:block;font-size:13px;color:#333;word-break:break-all}.conn-schemas{grid-column:1/-1}")
         .append(".tabs{display:flex;flex-wrap:wrap;gap:8px;border-bottom:2px solid #e8e8e8;margin-bottom:20px}.tab-button{padding:12px 24px;border:0;border-bottom:3px solid transparent;")
         .append("background:none;color:#666;font-size:14px;cursor:pointer}.tab-button.active{color:#1890ff;border-bottom-color:#1890ff}.tab-content{display:none}.tab-content.active{display:block}")
         .append(".stats{display:flex;gap:15px;margin-bottom:20px;flex-wrap:wrap}.stat-card{flex:1;min-width:150px;padding:15px;border:1px solid #e8e8e8;border-radius:6px;text-align:center}")
         .append(".stat-card.total{background:#f0f5ff;border-color:#adc6ff}.stat-card.in-both{background:#f6ffed;border-color:#b7eb8f}.stat-card.only-oracle{background:#fff7e6;border-color:#ffd591}")
         .append(".stat-card.only-polar{background:#e6f7ff;border-color:#91d5ff}.stat-card.diff{background:#fff1f0;border-color:#ffccc7}")
         .append(".stat-number{font-size:32px;font-weight:bold;margin-bottom:8px}.stat-label{font-size:13px;color:#666}")
         .append(".controls{display:flex;gap:15px;align-items:flex-start;flex-wrap:wrap;margin-bottom:20px}.filter-group{display:flex;gap:8px;align-items:center}.filter-stack{display:flex;flex-direction:column;align-items:stretch;gap:5px}")
         .append(".filter-stack label{font-weight:500;color:#555;font-size:14px}")
         .append("select,input,button{padding:8px 16px;border:1px solid #ddd;border-radius:4px;font-size:14px}select,input[type=text]{min-width:200px}button{border:0;background:#1890ff;color:#fff;cursor:pointer}")
         .append(".table-wrapper{overflow:auto}table{width:100%;border-collapse:collapse;min-width:1000px;table-layout:auto}thead{background:#fafafa;position:sticky;top:0;z-index:2}")
         .append("tr{height:auto!important}th{padding:12px 8px;text-align:left;border-bottom:2px solid #e8e8e8;white-space:nowrap}td{height:auto!important;padding:10px 8px;border-bottom:1px solid #f0f0f0;vertical-align:top;line-height:1.4!important}td:first-child{font-weight:600}")
         .append(".wrap-text{max-width:500px;white-space:normal;overflow-wrap:anywhere;word-break:break-word}.badge{display:inline-block;padding:3px 10px;border-radius:12px;font-size:12px;font-weight:600}")
         .append(".in-both{background:#b7eb8f;color:#135200}.only-in-oracle{background:#ffd591;color:#874d00}.only-in-polar{background:#91d5ff;color:#003a8c}.diff{background:#ffccc7;color:#a8071a}.no-data{text-align:center;color:#999;padding:35px}</style>");
        // Fixed column widths for the third and fourth tabs.
        h.append("<style>.table-wrapper table{table-layout:fixed}.table-wrapper td{overflow-wrap:anywhere;word-break:normal}")
         .append("#tab2 th:nth-child(1),#tab3 th:nth-child(1){width:22%}#tab2 th:nth-child(2),")
         .append("#tab3 th:nth-child(2){width:48%}#tab2 th:nth-child(3),#tab3 th:nth-child(3){width:13%}")
         .append("#tab2 th:nth-child(4),#tab3 th:nth-child(4){width:17%}</style>");
        // val upper-cases control values and returns '' for controls a tab does not have, and
        // checked returns false for them, so inapplicable filters always pass. Row data-f0 and
        // data-f1 are upper-cased on the Java side, so text search and dropdown matches ignore
        // case. resetFilters restores selects and text boxes but leaves checkboxes as they are.
        // The load handler filters every tab once, so rows flagged by the pre-checked hide boxes
        // start hidden.
        h.append("<script>function switchTab(id){document.querySelectorAll('.tab-button,.tab-content').forEach(function(x){")
         .append("x.classList.remove('active')});document.getElementById('btn-'+id).classList.add('active');")
         .append("document.getElementById(id).classList.add('active')}function val(id){var x=document.getElementById(id);")
         .append("return x?x.value.toUpperCase():''}function checked(id){var x=document.getElementById(id);return !!(x&&x.checked)}")
         .append("function filterTable(id){var loc=val(id+'-location'),a=val(id+'-a'),z=val(id+'-z'),as=val(id+'-a-select'),zs=val(id+'-z-select'),hide=checked(id+'-builtin'),mv=checked(id+'-mview'),staging=checked(id+'-staging'),storage=checked(id+'-storage'),dts=checked(id+'-dts'),part=checked(id+'-partition'),invalid=checked(id+'-invalid');")
         .append("document.querySelectorAll('#'+id+' tbody tr').forEach(function(r){var ok=(!loc||loc==='ALL'||r.dataset.location===loc)&&(!a||r.dataset.f0.indexOf(a)>=0)&&(!z||r.dataset.f1.indexOf(z)>=0)&&(!as||as==='ALL'||r.dataset.f0===as)&&(!zs||zs==='ALL'||r.dataset.f1===zs)&&(!hide||r.dataset.builtin!=='true')&&(!mv||r.dataset.mview!=='true')&&(!staging||r.dataset.staging!=='true')&&(!storage||r.dataset.storage!=='true')&&(!dts||r.dataset.dts!=='true')&&(!part||r.dataset.partition!=='true')&&(!invalid||r.dataset.invalid!=='true');r.style.display=ok?'':'none'})}")
         .append("function resetFilters(id){document.querySelectorAll('#'+id+' select').forEach(function(x){x.value='all'});document.querySelectorAll('#'+id+' input[type=text]').forEach(function(x){x.value=''});filterTable(id)}")
         .append("document.addEventListener('DOMContentLoaded',function(){document.querySelectorAll('.tab-content').forEach(function(x){filterTable(x.id)})})</script>")
         .append("</head><body><div class=\"container\">");
        h.append("<h1>").append(e(title)).append("</h1><div class=\"subtitle\">Generated: ").append(displayTime()).append("</div>")
         .append("<div class=\"connection-info\">");
        String sourceUrl=c.sourceUrl(),sourceUsername=c.sourceUsername();
        h.append("<h3>Database Connection Information</h3><div class=\"conn-grid\">");
        // Source URL and user come from the config's source accessors, so this row works whether
        // the source is Oracle or another PolarDB.
        connection(h,c.sourceLabel()+" Database",sourceUrl+" (User: "+sourceUsername+")",false);
        connection(h,c.sourceLabel()+" Version",sourceVersion,false);
        connection(h,"PolarDB Database",c.get("polar.url","N/A")+" (User: "+c.get("polar.username","N/A")+")",false);
        // Emits one header row per version key in fixed order, whatever order or extra keys
        // polarVersions has.
        for(String label:Arrays.asList("polar_version","polardb_version","polar_release_date"))
            connection(h,"PolarDB "+label,polarVersions.get(label),false);
        connection(h,scopeLabel,scope,true);
        h.append("</div></div>");
        // Object distribution is shown only for the object verification page.
        if(tables.containsKey("Objects")) distributionSummary(h,tables.get("Objects"));
        h.append("<div class=\"tabs\">");
        int n=0;
        // Each button label shows the table's row count, for example "Roles (12)". The
        // post-increment makes only the first button active.
        for(Map.Entry<String,Table> e:tables.entrySet()){
            String id="tab"+n;
            h.append("<button id=\"btn-").append(id).append("\" class=\"tab-button").append(n++==0?" active":"")
             .append("\" onclick=\"switchTab('").append(id).append("')\">").append(e(e.getKey())).append(" (")
             .append(e.getValue().rows.size()).append(")</button>");
        }
        h.append("</div>");
        n=0;
        // Uses the same counter and order as the buttons, so button btn-tabN and section tabN
        // refer to the same table.
        for(Map.Entry<String,Table> e:tables.entrySet()) table(h,"tab"+n,e.getKey(),e.getValue(),n++==0,c.sourceLabel());
        return h.append("</div></body></html>").toString();
    }

    /**
     * wide adds conn-schemas, which makes the item span both grid columns. It is used only for the
     * scope row.
     */
    static private void connection(StringBuilder h,String label,String value,boolean wide){
        h.append("<div class=\"conn-item").append(wide?" conn-schemas":"").append("\"><strong>")
         .append(e(label)).append("</strong><span>").append(e(value)).append("</span></div>");
    }

    /**
     * Renders one tab: stat cards, filter controls chosen by title, then the header row and one
     * row per record. Each row carries the data-* flags read by filterTable.
     */
    static private void table(StringBuilder h,String id,String title,Table table,boolean active,String source){
        Stats s=stats(table);
        h.append("<section id=\"").append(id).append("\" class=\"tab-content").append(active?" active":"").append("\">")
         .append("<div class=\"stats\">");
        // Total is every row. The four location cards count only exact codes, so rows with an
        // empty or other location add only to Total.
        stat(h,s.total,"Total "+title,"total");stat(h,s.both,"In Both","in-both");stat(h,s.oracle,"Only in "+source,"only-oracle");
        stat(h,s.polar,"Only in PolarDB","only-polar");
        if(!"Migration Account Grants".equals(title)) stat(h,s.diff,"Different","diff");
        h.append("</div><div class=\"controls\">");
        select(h,id+"-location","Location",new String[][]{{"all","All"},{"IN_BOTH","In Both"},{"ONLY_IN_ORACLE","Only in "+source},{"ONLY_IN_POLAR","Only in PolarDB"},{"DIFF","Different"}});
        // a and z are the row columns copied into data-f0 and data-f1 for the two search boxes.
        // The default 0 and 1 suits privilege tabs. Objects searches column 3 (type), and the
        // migration-grant layout searches columns 1 and 2.
        int a=0,z=1;
        if("Objects".equals(title)){searchSelect(h,id,"a","Schema","Search schema...",table,0);searchSelect(h,id,"z","Object Type","Search object type...",table,3);z=3;}
        else if("Migration Account Grants".equals(title)){
            searchSelect(h,id,"a","Schema","Search schema...",table,1);
            searchSelect(h,id,"z","Object Name","Search object...",table,2);
            a=1;z=2;
        }else if("Role Privileges".equals(title)||"System Privileges".equals(title)||"Table Privileges".equals(title)){
            searchSelect(h,id,"a","Grantee","Search grantee...",table,0);
            searchSelect(h,id,"z","Table Privileges".equals(title)?"Table":("Role Privileges".equals(title)?"Role":"Privilege"),"Search...",table,1);
        }else searchSelect(h,id,"a","Search","Search "+("Users".equals(title)?"username":"role")+"...",table,0);
        // All checkboxes are rendered checked. Tabs lacking a given box still pass that filter
        // because checked() returns false for missing ids.
        if(!"Migration Account Grants".equals(title)) checkbox(h,id+"-builtin","Hide Built-in Objects");
        if("Table Privileges".equals(title)||"Objects".equals(title)) checkbox(h,id+"-mview","Hide Materialized Views");
        if("Objects".equals(title)){
            checkbox(h,id+"-staging","Hide Verification Staging Objects");
            checkbox(h,id+"-storage","Hide Generated LOB Storage Objects");
            checkbox(h,id+"-dts","Hide DTS Internal Indexes");
            checkbox(h,id+"-partition","Hide Partition Objects");
            checkbox(h,id+"-invalid","Hide Invalid Objects");
        }
        h.append("<button onclick=\"resetFilters('").append(id).append("')\">Reset</button></div><div class=\"table-wrapper\"><table><thead><tr>");
        for(String header:table.headers) h.append("<th>").append(e(header)).append("</th>");
        h.append("</tr></thead><tbody>");
        // An empty table gets one placeholder row spanning all columns. It has no data attributes,
        // so the filters never hide it.
        if(table.rows.isEmpty()) h.append("<tr><td class=\"no-data\" colspan=\"").append(table.headers.length).append("\">")
            .append("Migration Account Grants".equals(title)?"No privilege grants remain for the configured migration account.":"No records found.")
            .append("</td></tr>");
        for(String[] row:table.rows){
            // Location, Type and Subobject are found by header name and come back empty when the
            // tab has no such column. name is always column 1, whatever that column holds in this
            // layout.
            String l=location(row,table.headers),t=value(row,table.headers,"Type"),sub=value(row,table.headers,"Subobject"),name=cell(row,1);
            boolean staging=isVerificationStaging(name);
            boolean storage=isGeneratedLobStorage(name,t);
            boolean dts=isDtsInternalIndex(name,t);
            // data-partition is true for a type containing PARTITION or any non-empty subobject.
            // data-invalid checks every cell in the row, and data-mview requires the type to equal
            // MATERIALIZED VIEW, ignoring case.
            h.append("<tr data-location=\"").append(e(l)).append("\" data-f0=\"").append(e(cell(row,a).toUpperCase(Locale.ROOT))).append("\" data-f1=\"").append(e(cell(row,z).toUpperCase(Locale.ROOT))).append("\" data-builtin=\"").append(builtin(row,table.headers)).append("\" data-mview=\"").append("MATERIALIZED VIEW".equalsIgnoreCase(t)).append("\" data-staging=\"").append(staging).append("\" data-storage=\"").append(storage).append("\" data-dts=\"").append(dts).append("\" data-partition=\"").append(t.contains("PARTITION")||sub.length()>0).append("\" data-invalid=\"").append(invalid(row)).append("\">");
            for(int i=0;i<table.headers.length;i++){
                String header=table.headers[i],v=cell(row,i);
                // Location cells become a badge styled by css and labelled by label. Privilege and
                // Reason columns get wrap-text so long lists break inside the 500px limit.
                if("Location".equals(header)) h.append("<td><span class=\"badge ").append(css(l)).append("\">").append(e(label(l,source))).append("</span></td>");
                else h.append("<td").append(header.contains("Privileges")||"Reason".equals(header)?" class=\"wrap-text\"":"").append(">").append(e(v)).append("</td>");
            }
            h.append("</tr>");
        }
        h.append("</tbody></table></div></section>");
    }

    /**
     * Emits a text box with id page-suffix and a dropdown with id page-suffix-select, both wired
     * to filterTable(page). These are the ids the script reads through val.
     */
    static private void searchSelect(StringBuilder h,String page,String suffix,String title,String placeholder,Table table,int n){
        String id=page+"-"+suffix;
        h.append("<div class=\"filter-stack\"><label>").append(e(title)).append(":</label><input type=\"text\" id=\"").append(id)
         .append("\" placeholder=\"").append(e(placeholder)).append("\" oninput=\"filterTable('").append(page).append("')\"><select id=\"").append(id)
         .append("-select\" onchange=\"filterTable('").append(page).append("')\"><option value=\"all\">All</option>");
        SortedSet<String> values=new TreeSet<String>();
        for(String[] x:table.rows) values.add(cell(x,n));
        // Values are de-duplicated and sorted, empty values are skipped, and option values are
        // upper-cased to match the upper-cased data-f0 and data-f1.
        for(String v:values) if(v.length()>0) h.append("<option value=\"").append(e(v.toUpperCase(Locale.ROOT))).append("\">").append(e(v)).append("</option>");
        h.append("</select></div>");
    }
    /**
     * The tab id is recovered by cutting the checkbox id at its last '-'. For example,
     * "tab1-partition" calls filterTable('tab1'), so suffixes must not contain '-'.
     */
    static private void checkbox(StringBuilder h,String id,String label){h.append("<div class=\"filter-group\"><label><input type=\"checkbox\" id=\"").append(id).append("\" checked onchange=\"filterTable('").append(id.substring(0,id.lastIndexOf('-'))).append("')\"> ").append(e(label)).append("</label></div>");}
    /**
     * Option values are written without escaping, so callers pass fixed codes only. The tab id
     * comes from the last '-' as in checkbox.
     */
    static private void select(StringBuilder h,String id,String label,String[][] options){h.append("<div class=\"filter-group\"><label>").append(e(label)).append(":</label><select id=\"").append(id).append("\" onchange=\"filterTable('").append(id.substring(0,id.lastIndexOf('-'))).append("')\">");for(String[] o:options)h.append("<option value=\"").append(o[0]).append("\">").append(e(o[1])).append("</option>");h.append("</select></div>");}
    static private void stat(StringBuilder h,int n,String label,String css){h.append("<div class=\"stat-card ").append(css).append("\"><div class=\"stat-number\">").append(n).append("</div><div class=\"stat-label\">").append(e(label)).append("</div></div>");}
    /**
     * Rows whose location is empty or unknown count only toward total.
     */
    static private Stats stats(Table t){Stats s=new Stats();s.total=t.rows.size();for(String[] r:t.rows){String l=location(r,t.headers);if("IN_BOTH".equals(l))s.both++;else if("ONLY_IN_ORACLE".equals(l))s.oracle++;else if("ONLY_IN_POLAR".equals(l))s.polar++;else if("DIFF".equals(l))s.diff++;}return s;}

    /**
     * Generates an object count projection by source schema and object type.
     * 按源 schema 和对象类型生成对象数量分布。
     */
    static private void distributionSummary(StringBuilder h,Table table){
        // Keys are schema and type from fixed columns 0 and 3, joined by the unit separator. The
        // TreeMap orders the summary by schema and then type.
        Map<String,int[]> counts=new TreeMap<String,int[]>();
        for(String[] row:table.rows){
            // Column positions assume the Objects header layout, which is the only table this is
            // called with.
            String key=cell(row,0)+'\u001f'+cell(row,3);
            int[] value=counts.get(key);
            if(value==null){value=new int[4];counts.put(key,value);}
            // Unlike the per-row badge, this reads the location through the header name. Anything
            // besides the three named codes, including DIFF and empty, is counted in the Different
            // column.
            String l=location(row,table.headers);
            if("IN_BOTH".equals(l)) value[0]++;
            else if("ONLY_IN_ORACLE".equals(l)) value[1]++;
            else if("ONLY_IN_POLAR".equals(l)) value[2]++;
            else value[3]++;
        }
        h.append("<section class=\"connection-info\"><h3>Object Distribution Summary</h3><div class=\"table-wrapper\"><table><thead><tr><th>Schema</th><th>Object Type</th><th>In Both</th><th>Only in Source</th><th>Only in PolarDB</th><th>Different</th><th>Total</th></tr></thead><tbody>");
        for(Map.Entry<String,int[]> entry:counts.entrySet()){
            // The -1 limit keeps an empty type as k[1] instead of dropping it.
            String[] k=entry.getKey().split("\u001f",-1);
            int[] v=entry.getValue();
            h.append("<tr><td>").append(e(k[0])).append("</td><td>").append(e(k[1]))
             .append("</td><td class=\"in-both\">").append(v[0]).append("</td><td class=\"only-in-oracle\">").append(v[1])
             .append("</td><td class=\"only-in-polar\">").append(v[2]).append("</td><td class=\"diff\">").append(v[3])
             .append("</td><td>").append(v[0]+v[1]+v[2]+v[3]).append("</td></tr>");
        }
        h.append("</tbody></table></div></section>");
    }

    /**
     * Missing or null cells read as "", so short rows never throw. Every other helper relies on
     * this.
     */
    static private String cell(String[] r,int i){return i<r.length&&r[i]!=null?r[i]:"";}
    /**
     * Returns the cell under the first header equal to name, or "" when the tab has no such
     * column.
     */
    static private String value(String[] r,String[] h,String name){for(int i=0;i<h.length;i++)if(name.equals(h[i]))return cell(r,i);return "";}
    static private String location(String[] r,String[] h){return value(r,h,"Location");}
    /**
     * A row is built-in when it has one extra column past the headers holding "Y", or when any
     * Reason column contains "built-in", ignoring case.
     */
    static private boolean builtin(String[] r,String[] h){
        // The flag column sits at index headers.length. For six headers, a seven-element row with
        // "Y" at index 6 qualifies.
        if(r.length>h.length&&"Y".equalsIgnoreCase(r[h.length])) return true;
        for(int i=0;i<h.length;i++)if("Reason".equals(h[i])&&cell(r,i).toLowerCase(Locale.ROOT).contains("built-in")) return true;
        return false;
    }
    /**
     * Verification staging tables are recognised by the TPOLAR_ name prefix.
     * 验证临时表通过 TPOLAR_ 名称前缀识别。
     */
    static private boolean isVerificationStaging(String objectName) {
        // Wrapping the name in an array lets cell turn null into "", so a null name yields false.
        return cell(new String[]{objectName},0).toUpperCase(Locale.ROOT).startsWith("TPOLAR_");
    }
    /**
     * Identifies Oracle system-generated LOB segment and LOB index names.
     * 识别 Oracle 系统生成的 LOB 段和 LOB 索引名称。
     */
    static private boolean isGeneratedLobStorage(String objectName,String objectType) {
        // Null names become "" and names are upper-cased before matching.
        String name=cell(new String[]{objectName},0).toUpperCase(Locale.ROOT);
        // matches requires the whole name to fit. SYS_LOB0000012345C00003$$ with type LOB
        // qualifies, while the same name with a suffix, or with another type, does not.
        return ("LOB".equalsIgnoreCase(objectType) && name.matches("SYS_LOB[0-9]+C[0-9]+\\$\\$"))
            || ("INDEX".equalsIgnoreCase(objectType) && name.matches("SYS_IL[0-9]+C[0-9]+\\$\\$"));
    }
    /**
     * Indexes whose names contain _DATA_OBJECTID_ are treated as DTS internal indexes.
     * 名称包含 _DATA_OBJECTID_ 的索引视为 DTS 内部索引。
     */
    static private boolean isDtsInternalIndex(String objectName,String objectType) {
        // Null-safe and upper-cased in the same way as the LOB check.
        String name=cell(new String[]{objectName},0).toUpperCase(Locale.ROOT);
        // The type must equal INDEX, ignoring case. The marker may appear anywhere in the name.
        return "INDEX".equalsIgnoreCase(objectType) && name.contains("_DATA_OBJECTID_");
    }
    /**
     * Scans every cell, including extra trailing columns, for a value equal to INVALID in any
     * case. Null cells simply fail the comparison.
     */
    static private boolean invalid(String[] r){for(String v:r)if("INVALID".equalsIgnoreCase(v))return true;return false;}
    /**
     * Maps a location code to its display label.
     * 将对比结果代码映射为显示标签。
     */
    static private String label(String s,String source){
        if("IN_BOTH".equals(s)) return "In Both";
        if("ONLY_IN_ORACLE".equals(s)) return "Only in "+source;
        if("ONLY_IN_POLAR".equals(s)) return "Only in PolarDB";
        if("DIFF".equals(s)) return "Different";
        // Unknown codes, including empty strings, are shown unchanged.
        return s;
    }
    /**
     * Any code other than the three named ones gets the diff style, so an empty or unknown
     * location looks like "Different".
     */
    static private String css(String s){return "IN_BOTH".equals(s)?"in-both":"ONLY_IN_ORACLE".equals(s)?"only-in-oracle":"ONLY_IN_POLAR".equals(s)?"only-in-polar":"diff";}
    /**
     * Formats the log timestamp for display in HTML reports.
     * 将日志时间戳格式化为 HTML 报告中的显示时间。
     */
    static private String displayTime(){
        // Only a 15-character stamp is reformatted. Any other length is shown raw.
        String raw=ToolLog.timestamp();
        // Characters 0-7 become year-month-day separated by hyphens. The separator at index 8 is
        // dropped, and characters 9-14 become hours:minutes:seconds.
        if(raw.length()!=15) return raw;
        return raw.substring(0,4)+"-"+raw.substring(4,6)+"-"+raw.substring(6,8)
            +" "+raw.substring(9,11)+":"+raw.substring(11,13)+":"+raw.substring(13);
    }
    /**
     * Writes the page as UTF-8, matching the meta charset in the page head. An existing file at
     * the path is overwritten.
     */
    static private void write(String path,String html) throws IOException {
        File f=new File(path), parent=f.getParentFile();
        // Creates missing report directories and turns a failed creation into an IOException
        // naming the directory.
        if(!parent.exists() && !parent.mkdirs()) throw new IOException("Cannot create report directory "+parent);
        // try-with-resources closes the stream even when the write throws.
        try(Writer w=new OutputStreamWriter(new FileOutputStream(f),"UTF-8")){w.write(html);}
    }
    /**
     * Keeps the text after the last '/' (the whole string if there is none) and replaces every
     * character outside letters, digits and '_' with '_'. For example, "host:1521/my-db?ssl=1"
     * becomes "my_db_ssl_1". An empty result, such as from a URL ending in '/', falls back to
     * "polardb".
     */
    static private String database(String u){String x=u.substring(u.lastIndexOf('/')+1).replaceAll("[^A-Za-z0-9_]","_");return x.length()==0?"polardb":x;}
    /**
     * Html escape
     */
    static String e(String v){return v==null?"":v.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");}
    /**
     * Holds the header names and the caller's row list by reference. Rows are expected to follow
     * the header order, optionally with one trailing built-in flag column.
     */
    static final class Table{final String[] headers;final List<String[]> rows;Table(String[] h,List<String[]> r){headers=h;rows=r;}}
    /**
     * Mutable counters filled by stats and read by table. diff counts only exact DIFF rows.
     */
    static final class Stats{int total,both,oracle,polar,diff;}
}
