package app.session;

import android.view.View;

import app.framework.SessionRequest;

import app.ui.ActionBase;

public final class ViewEnableAction extends ActionBase {
  public final View view;

  public ViewEnableAction(View view) {
    this.view = view;

    view.setEnabled(false);
  }

  @Override
  public final void onSessionStarted(SessionRequest sessionRequest) {
    super.onSessionStarted(sessionRequest);

    this.view.setEnabled(true);
  }

  @Override
  public final void onSessionEnded() {
    this.view.setEnabled(false);
    session = null;
  }
}
