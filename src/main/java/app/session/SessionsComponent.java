package app.session;

import android.content.Context;

import app.ids.SessionIdFactory;

import app.framework.SessionBackend;
import app.framework.SessionConfig;
import app.framework.SessionRequest;
import app.framework.SessionsModule;

import app.events.SessionEventSink;

import java.util.List;

public final class SessionsComponent extends SessionsModule {
  public final SessionConfig config;
  public final SessionSettings settings;

  public SessionsComponent(Context context, SessionConfig config, SessionSettings settings) {
    super(context, applicationSessionId(config));
    this.config = config;
    this.settings = settings;
  }

  private static String applicationSessionId(SessionConfig config) {
    String applicationId;
    if (config.getNamespaces().isEmpty()) {
      String configuredId = config.applicationId;
      if (configuredId == null) {
        throw new IllegalArgumentException("applicationId cannot be null");
      }
      applicationId = SessionIdFactory.create(configuredId, null);
    } else {
      String configuredId = config.applicationId;
      List<String> namespaces = config.getNamespaces();
      if (configuredId == null) {
        throw new IllegalArgumentException("applicationId cannot be null");
      }
      if (namespaces == null) {
        throw new IllegalArgumentException("namespaces cannot be null");
      }
      applicationId = SessionIdFactory.create(configuredId, namespaces);
    }

    return applicationId;
  }

  @Override
  public final SessionBackend createEventDelegate(String applicationId) {
    return new SessionRequest(context, this.applicationSessionId, applicationId, this.config,
        new SessionEventSink(this.context, this.config, this.settings));
  }

  @Override
  public final boolean isDataCollectionEnabled() {
    return this.config.dataCollectionEnabled;
  }
}
