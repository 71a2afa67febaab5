/*
 * Declares a visit monitor that reports a visit's lifecycle to one replaceable listener.
 * shouldCreateVisit may refuse a new visit; after it come entering the location, entering and
 * exiting touchpoints, possibly leaving, and expiry.
 */
package co.elsavia.core;

import co.elsavia.core.model.RVTouchpoint;
import co.elsavia.core.model.RVVisit;

import java.util.List;

public interface IVisitManager {

  void setVisitListener(IVisitListener visitListener);

  void removeVisitListener();

  boolean hasVisitListener();

  RVVisit getLatestVisit();

  void startMonitoring();

  void stopMonitoring();

  interface IVisitListener {

    boolean shouldCreateVisit(IVisitManager manager, RVVisit visit);

    void onEnterLocation(IVisitManager manager, RVVisit visit);

    void onEnterTouchpoints(IVisitManager manager, List<RVTouchpoint> touchpoints, RVVisit visit);

    void onExitTouchpoints(IVisitManager manager, List<RVTouchpoint> touchpoints, RVVisit visit);

    void onPotentiallyExitLocation(IVisitManager manager, RVVisit visit);

    void onVisitExpire(IVisitManager manager, RVVisit visit);
  }
}
