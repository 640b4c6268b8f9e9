/*
 * Static logging layer over Android Log, always under the tag SNT, plus crash reporting through
 * Analytics and dev-mode dialogs. Named flags are stacks of integers whose top, at index 0,
 * decides whether they are on; LOG_ENABLED gates the d, i, w and e paths, while error and the
 * helpers built on it log regardless. Text gathers in a shared buffer and is emitted with indent,
 * an optional header and regex replace rules applied, or held back while forceAppend is set. Every
 * field is static; the returned D only lets calls be chained.
 */
package com.evvitro.games.engine.debug;

import android.util.Log;

import com.evvitro.games.engine.app.Analytics;
import com.evvitro.games.engine.app.STAppConfig;
import com.evvitro.games.engine.app.STMainActivity;
import com.evvitro.games.engine.core.M;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class D {

    /**
     * Flag keys for the flag methods and ef; LOG_ENABLED is the one the logging paths read.
     */
    public static final String NSDATA_TRACE_ENABLED = "nsdata-enabled";
    public static final String DELTA_ENABLED = "delta-enabled";
    public static final String LOG_ENABLED = "log-enabled";

    /**
     * Each flag maps to a stack with its top at index 0; a flag never set reads as off, so nothing
     * goes out through d, i, w or e until on, pushOn, reset or a positive push runs.
     */
    public static Map<String, List<Integer>> flags = new HashMap<String, List<Integer>>();

    public static final Delta delta = new Delta();

    public static boolean forceAppend = false;
    /**
     * Pending text, emitted and cleared by the next non-forced d, i, w or e call.
     */
    public static String buffer = "";

    public static boolean isFlagOn(String flag) {
        // Any positive top counts as on, so pushFlag(flag, 2) also turns a flag on.
        if (flags.containsKey(flag) && flags.get(flag).get(0)>0) return true;
        return false;
    }

    public static int getFlag(String flag) {
        if (flags.containsKey(flag)) return flags.get(flag).get(0);
        return 0;
    }

    public static void setFlagOn(String flag) {
        if (!flags.containsKey(flag)) flags.put(flag, new ArrayList<Integer>());
        // Pushes 1 without clearing, so one later popFlag brings back the earlier value.
        flags.get(flag).add(0, 1);
    }

    public static void setFlagOff(String flag) {
        if (!flags.containsKey(flag)) flags.put(flag, new ArrayList<Integer>());
        // Clearing first leaves a single 0, so later popFlag calls cannot uncover older values.
        flags.get(flag).clear();
        flags.get(flag).add(0, 0);
    }

    public static void pushFlagAndOn(String flag) {
        if (!flags.containsKey(flag)) flags.put(flag, new ArrayList<Integer>());
        flags.get(flag).add(0, 1);
    }

    public static void pushFlagAndOff(String flag) {
        if (!flags.containsKey(flag)) flags.put(flag, new ArrayList<Integer>());
        flags.get(flag).add(0, 0);
    }

    public static void pushFlag(String flag, int value) {
        if (!flags.containsKey(flag)) flags.put(flag, new ArrayList<Integer>());
        flags.get(flag).add(0, value);
    }

    public static void popFlag(String flag) {
        // The bottom entry is never removed: popping a one-entry stack does nothing, so index 0
        // always stays readable.
        if (flags.containsKey(flag) && flags.get(flag).size()>1) {
            flags.get(flag).remove(0);
        }
    }

    public static void off(){

        setFlagOff(D.LOG_ENABLED);
    }

    public static void on() {

        setFlagOn(D.LOG_ENABLED);
    }

    /**
     * Pair with popState to silence logging for a stretch and then restore whatever state came
     * before.
     */
    public static D pushOff(){

        pushFlagAndOff(D.LOG_ENABLED);
        return instance;
    }

    public static D pushOn() {

        pushFlagAndOn(D.LOG_ENABLED);
        return instance;
    }

    public static D popState() {

        popFlag(D.LOG_ENABLED);
        return instance;
    }

    public static void d(String output) {

        d(true, output);
    }

    public static void i(String output) {

        i(true, output);
    }

    public static void e(String output){

        e(true, output);
    }

    public static void w(String output) {

        w(true, output);
    }

    /**
     * D holds no instance state; this object is returned only so calls can be chained, as in
     * D.h("Net").d("up").
     */
    private static final D instance = new D();

    public static List<String> outputs = new ArrayList<String>();

    public static boolean toOutput = false;

    public static ArrayList<String[]> replaceRules = new ArrayList<String[]>();

    public static String applyReplaceRules(String output) {

        for(String[] rule : replaceRules) {
            // rule[0] is a regular expression and rule[1] a replacement string in which $ and
            // backslash are special; rules run in the order added, each on the previous result.
            output = output.replaceAll(rule[0], rule[1]);
        }
        return output;
    }

    public static void clearReplaceRules() {

        replaceRules.clear();
    }

    public static void addReplaceRule(String replace, String replacement) {

        replaceRules.add(new String[]{replace, replacement});
    }

    public static void setReplaceRule(String replace, String replacement) {

        clearReplaceRules();
        replaceRules.add(new String[]{replace, replacement});
    }

    private static String indent = "";

    private static int indentLevel = 0;

    public static void setIndent(int ident) {

        // Negative levels clamp to 0; each level is three spaces, so level 2 gives six.
        indentLevel = M.MAX(0, ident);
        indent = "";
        for(int i=0; i<indentLevel*3; ++i) indent += " ";
    }

    public static D identRight() {

        D.setIndent(indentLevel + 1);
        return instance;
    }

    public static D identLeft() {

        D.setIndent(indentLevel - 1);
        return instance;
    }

    /**
     * Also clears the delimiter, so text appended afterwards is joined with no separator.
     */
    public static D dontForceAppend() {
        forceAppend = false;
        appendDelimiter = "";
        return instance;
    }

    public static D e(boolean enabled, boolean justOnce) {
        return e(enabled, justOnce, "");
    }

    private static String logHeader = "";
    private static boolean headerOnce = false;

    public static D h(String header) {
        return h(header, true);
    }

    public static D h(String header, boolean once) {
        // The header sits between indent and buffer on emitted lines; with once set, it is dropped
        // after the next flush, whether or not logging was on.
        D.logHeader = header + ": ";
        D.headerOnce = once;
        return instance;
    }

    public static D h() {
        D.headerOnce = false;
        D.logHeader = "";
        return instance;
    }

    public static D h(String format, Object... args) {
        return h(String.format(Locale.US, format, args));
    }

    public static D d(boolean append, String output) {

        // The delimiter goes before every piece, the first included: after forceAppend(", "),
        // d("a") and d("b") are held, dontForceAppend clears the delimiter, and d("c") emits ", a,
        // bc".
        buffer += appendDelimiter + output;
        if (append && forceAppend==false){
            if (isFlagOn(D.LOG_ENABLED)) Log.d("SNT", applyReplaceRules(indent + logHeader + buffer));
            // The buffer is cleared even when logging is off, so suppressed text is discarded and
            // not kept for later.
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }

    public static D i(boolean append, String output) {

        buffer += appendDelimiter + output;
        if (append && forceAppend==false){
            if (isFlagOn(D.LOG_ENABLED)) Log.i("SNT", applyReplaceRules(indent + logHeader + buffer));
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }

    public static D e(boolean append, String output) {


        buffer += appendDelimiter + output;
        if (append && forceAppend==false){
            if (isFlagOn(D.LOG_ENABLED)) Log.e("SNT", applyReplaceRules(indent + logHeader + buffer));
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }


    public static D error(String output) {

        // Goes straight to Log.e, skipping the flag, buffer, indent and header; only the replace
        // rules apply.
        Log.e("SNT", applyReplaceRules(output));

        return instance;
    }

    public static D w(boolean append, String output) {

        buffer += appendDelimiter + output;
        if (append && forceAppend==false){
            if (isFlagOn(D.LOG_ENABLED)) Log.w("SNT", applyReplaceRules(indent + logHeader + buffer));
            buffer = "";
            if (headerOnce) {
                logHeader = "";
            }
        }
        return instance;
    }

    public static D e(boolean condition, boolean append, String output) {

        // When condition is false nothing is buffered, so pending text is left untouched.
        if(condition) {
            e(append, output);
        }
        return instance;
    }

    public static D ef(String flag, boolean append) {
        // Logs at error level only while the named flag is on; with empty output and append true,
        // it just flushes what is buffered.
        return e(isFlagOn(flag), append, "");
    }

    public static D ef(String flag, boolean append, String output) {
        return e(isFlagOn(flag), append, output);
    }

    public static D ef(String flag, boolean append, String format, Object... args) {
        return e(isFlagOn(flag), append, format, args);
    }

    public static D d(String format, Object... args) {

        return d(true, String.format(Locale.US, format, args));
    }

    public static D i(String format, Object... args) {

        return i(true, String.format(Locale.US, format, args));
    }

    public static D w(String format, Object... args) {

        return w(true, String.format(Locale.US, format, args));
    }


    public static D e(String format, Object... args) {

        return e(true, String.format(Locale.US, format, args));
    }

    public static D error(String format, Object... args) {

        return error(String.format(Locale.US, format, args));
    }

    public static D error(Object... args) {

        // One %s per argument, joined by ", ": three arguments give "%s, %s, %s".
        String fmt = "%s";
        for(int i=0; i<args.length-1; ++i) {
            fmt += ", %s";
        }
        return error(fmt, args);
    }

    public static D error(String comment, Exception e) {

        // Routes through e(comment, e), which ends in error, so it also ignores LOG_ENABLED.
        e(comment, e);
        return instance;
    }

    public static D d(boolean append, String format, Object... args) {

        return d(append, String.format(Locale.US, format, args));
    }

    public static D i(boolean append, String format, Object... args) {

        return i(append, String.format(Locale.US, format, args));
    }

    public static D w(boolean append, String format, Object... args) {

        return w(append, String.format(Locale.US, format, args));
    }

    public static D e(boolean append, String format, Object... args) {

        return e(append, String.format(Locale.US, format, args));
    }

    public static D e(boolean condition, boolean append, String format, Object... args) {

        if(condition) e(append, String.format(Locale.US, format, args));
        return instance;
    }

    public static D e(Exception e) {

        // A header line, the message and one frame per line, logged through error so it appears
        // even with logging off.
        String output = "Unexpected Exception........................................\n" + e.getMessage() + "\n";
        StackTraceElement []elements = e.getStackTrace();
        for(StackTraceElement element : elements) {
            output += (element.toString() + "\n");
        }
        error(output);
        return instance;
    }

    public static String printExcpetion(String comment, Exception e){

        // Same layout as e(Exception), with the comment line placed before the message; returns
        // the text instead of logging it.
        String output = "Unexpected Exception........................................\n" + comment + "\n";
        output+= (e.getMessage() + "\n");
        StackTraceElement []elements = e.getStackTrace();
        for(StackTraceElement element : elements) {
            output += (element.toString() + "\n");
        }

        return output;
    }


    public static D e(String comment, Exception e) {

        error(printExcpetion(comment, e));
        return instance;
    }

    public static D error(Exception e) {

        // Calls elsewhere that pass an Exception to D.error pick this overload over
        // error(Object...).
        return e(e);
    }

    /**
     * Keeps only the stack frames inside com.evvitro.games and shortens that prefix to "...".
     * Entries are joined with "##".
     */
    public static String exceptionToString(Exception e) {
        final String message = e.getMessage();
        final StackTraceElement[] stackElements = e.getStackTrace();
        String stackString = "";
        for (StackTraceElement probablyAppCodeElement : stackElements) {
            final String elemString = probablyAppCodeElement.toString();
            if (elemString.contains("com.evvitro.games.")) {
                stackString += "##" + elemString.replace("com.evvitro.games.", "...");
            }
        }
        // With no matching frames, the string ends at ##STACK: with nothing after it.
        return "ERROR:" + "##" + message + "##STACK:" + stackString;
    }

    /**
     * A null e skips analytics, the dialog and the log.
     */
    public static D fatal(Exception e) {

        if (e!=null){
            // Analytics is sent before the dev-mode dialog and the full log, so the report has
            // gone out even if a later step throws.
            Analytics.sendException(e.getMessage(), e.getStackTrace());
        }
        if (e==null) return instance;

        if (STAppConfig.DEV_MODE) {
            STMainActivity.showSimpleDialog(exceptionToString(e));
        }
        return e(e);
    }

    public static D fatal(String error) {

        // The null check covers only Analytics; the dev-mode dialog is still shown with the given
        // string, and nothing is logged.
        if (error!=null){
            Analytics.sendException(error);
        }
        if (STAppConfig.DEV_MODE) {
            STMainActivity.showSimpleDialog(error);
        }
        return D.instance;
    }

    public static D fatalOnce(String cacheName, String error) {

        if (error!=null){
            Analytics.sendExceptionOnce(cacheName, error);
        }
        if (STAppConfig.DEV_MODE) {
            STMainActivity.showSimpleDialog(error);
        }
        return D.instance;
    }


    public static D fatal(Exception e, String info) {

        if (e!=null){
            // The extra info is joined to the message with ## in the report only; the dialog and
            // the log show the exception alone.
            Analytics.sendException(e.getMessage() + "##" + info, e.getStackTrace());
        }
        if (e==null) return instance;

        if (STAppConfig.DEV_MODE) {
            STMainActivity.showSimpleDialog(exceptionToString(e));
        }
        return e(e);
    }

    public static D e(StackTraceElement[] elements){

        String output = "";
        for(StackTraceElement element : elements) {
            output += (element.toString() + "\n");
        }
        // Unlike e(Exception), this goes through e(String), so it is buffered, decorated and
        // dropped while logging is off.
        e(output);
        return instance;
    }

    public static String appendDelimiter = "";

    public static void forceAppend() {

        // Keeps the current delimiter, which is empty unless forceAppend(String) set one earlier.
        forceAppend = true;
    }

    public static void forceAppend(String delimiter){
        D.appendDelimiter = delimiter;
        D.forceAppend = true;
    }



    public static void reset() {

        // on pushes a 1 and does not clear the stack; indent, header and buffer are left as they
        // are, so pending text comes out with the next emitted line.
        D.on();
        D.clearReplaceRules();
        D.dontForceAppend();
    }

    public static D resetIdent(){
        D.setIndent(0);
        return instance;
    }

    public static void display(Exception e) {
        String logstr = e.getMessage()  + "\n";
        StackTraceElement []elements = e.getStackTrace();
        for(StackTraceElement element : elements) {
            logstr += (element.toString() + "\n");
        }

        // Shows the message and frames in a dialog only, with no log line and no dev-mode check.
        STMainActivity.showSimpleDialog(logstr);
    }

    public static String toString(StackTraceElement[] elements){
        // One frame per line, each ending in a newline; an empty array gives an empty string.
        String output = "";

        for(StackTraceElement element : elements) {
            output += (element.toString() + "\n");
        }

        return output;
    }
}
