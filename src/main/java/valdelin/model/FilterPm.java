package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Filter;

import model.PresentModel;

/**
 * The Filter presentation model.
 *
 */
public class FilterPm extends PresentModel<Filter> {

  /**
   * Constructor.
   * @param pFilter - a file path and name filter.
   */
  public FilterPm(Filter pFilter) {
    super(pFilter);
  }
}
