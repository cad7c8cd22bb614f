package com.jieli.jl_bt_ota.util;

/** Stand-in for the JieLi OTA SDK: the SDK's log lines go to the output that the app sets. */
public class JL_Log {

    public interface ILogOutput {
        void output(String line);
    }

    private static ILogOutput logOutput;

    public static void setLogOutput(ILogOutput output) {
        logOutput = output;
    }

    public static void i(String tag, String message) {
        ILogOutput output = logOutput;
        if (output != null) {
            output.output(tag + ": " + message);
        }
    }
}
