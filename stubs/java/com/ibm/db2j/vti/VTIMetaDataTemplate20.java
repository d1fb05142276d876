/*
 * Stand-in for the original embedded database's VTI metadata base class: a ResultSetMetaData
 * template whose subclasses implement only the methods they need. Derby's template supplies the rest.
 */
package com.ibm.db2j.vti;

import org.apache.derby.vti.VTIMetaDataTemplate;

public abstract class VTIMetaDataTemplate20 extends VTIMetaDataTemplate {
}
