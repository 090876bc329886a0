package com.dornero.mkgintervallibrary;

/**
 * Class for identifying and saving header specifics - so far only
 *  the interval file uses a header.
 */
class HeaderInfo {
}
