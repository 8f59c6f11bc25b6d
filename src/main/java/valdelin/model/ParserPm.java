package valdelin.model;

import com.valrinex.sdk.nodecommand.services.valdelin.model.wf.Parser;

import model.PresentModel;

/**
 * The Parser presentation model.
 *
 */
public class ParserPm extends PresentModel<Parser> {

  /**
   * Constructor.
   * @param pParser - a parser.
   */
  public ParserPm(Parser pParser) {
    super(pParser);
  }
}
