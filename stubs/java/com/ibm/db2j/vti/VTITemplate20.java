/*
 * Stand-in for the original embedded database's VTI base class: a ResultSet template whose
 * subclasses implement only the methods they need. Derby's template supplies the rest.
 */
package com.ibm.db2j.vti;

import org.apache.derby.vti.VTITemplate;

public abstract class VTITemplate20 extends VTITemplate {
}
