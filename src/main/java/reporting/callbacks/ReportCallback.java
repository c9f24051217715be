/*
 * Forwards a completed Graph API response, with the report list given at construction, to the ANR
 * or crash handler as chosen by kind.
 */
package reporting.callbacks;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.instrument.anrreport.ANRHandler;
import com.facebook.internal.instrument.crashreport.CrashHandler;

import java.util.List;

public final class ReportCallback implements GraphRequest.Callback {
  // 0 hands the response to the ANR handler, anything else to the crash handler
  public final int kind;
  public final List reports;

  public ReportCallback(List reports, int kind) {
    this.kind = kind;
    this.reports = reports;
  }

  @Override
  public final void onCompleted(GraphResponse response) {
    // Any kind other than 0, such as 1 or -1, takes the crash-handler branch.
    switch (kind) {
      case 0:
        ANRHandler.b(reports, response);
        return;
      default:
        ((CrashHandler.Companion) null).a(reports, response);
        return;
    }
  }
}
