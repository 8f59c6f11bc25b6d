/*
 * Wraps a Statistics object in PresentModel, adding no state or behaviour of its own.
 */
package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.state.Statistics;

import model.PresentModel;

public class StatisticsPm extends PresentModel<Statistics> {

  public StatisticsPm(Statistics pStatistics) {
    super(pStatistics);
  }

}
