package results;

import io.flutter.plugin.common.MethodChannel;

/**
 * Holds the method-channel result that a posted reply answers.
 */
public final class ResultHolder {
    public final MethodChannel.Result result;

    public ResultHolder(MethodChannel.Result result) {
        this.result = result;
    }
}
