/*
 * Common queries that every configurator section answers about the items in its table.
 */
package configurator;

interface Section
{
    boolean contains(String pItemName);

    SectionE getSection();

    String getSelectedItemName();

    String getTitle();
}
