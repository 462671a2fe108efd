// Stand-in for osmdroid's OpenStreetMapContributorConstants (the app uses none of its constants).
package org.osmdroid.contributor.util.constants;

public interface OpenStreetMapContributorConstants {
}
