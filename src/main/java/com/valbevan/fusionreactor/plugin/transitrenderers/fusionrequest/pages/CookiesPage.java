/*
 * Builds the Cookies tab of a transaction's detail view. getPage creates the tab and hands it to
 * buildCookieTab, which reads the transaction's "Request/Cookies" property. That property may be a
 * ready list of cookie maps or a raw header string, which is parsed into such maps. Each cookie
 * gets its own two-column table, placed alternately in the left and right column of one shared
 * section. A text notice replaces the tables when no cookies are found.
 */
package com.valbevan.fusionreactor.plugin.transitrenderers.fusionrequest.pages;

import com.valbevan.apm.transit.api.ITransactionRenderer;
import com.valbevan.apm.transit.txn.BaseTransaction;
import com.valbevan.fusionreactor.osgi.obfuscator.IObfuscator;
import com.valbevan.fusionreactor.plugin.template.builder.page.TabPageBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.CustomSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.builder.section.TableSectionBuilder;
import com.valbevan.fusionreactor.plugin.template.sections.columns.ColumnSection;
import com.valbevan.fusionreactor.plugin.template.sections.tab.TabPage;
import com.valbevan.fusionreactor.plugin.template.sections.table.TableSection;
import com.valbevan.fusionreactor.plugin.transitrenderers.TransitRendereringHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valbevan.fusionreactor.plugin.template.helper.Formatter.htmlEscape;

public class CookiesPage implements ITransactionRenderer.ITransactionPage{

  private BaseTransaction transaction;
  /**
   * Called for every displayed value, with the cookie name passed alongside the value.
   */
  private IObfuscator obfuscator;

  public CookiesPage( BaseTransaction transaction, IObfuscator obfuscator ){
    this.transaction = transaction;
    this.obfuscator = obfuscator;
  }

  @Override public Object getPage(){
    final TabPage page = new TabPage( "cookies", "Cookies" );
    final TabPageBuilder tpb = new TabPageBuilder( page );

    buildCookieTab( transaction, tpb );

    return page;
  }

  private void buildCookieTab( BaseTransaction transaction, TabPageBuilder tpb ){
    // A missing property shows the notice and stops here, so no column section is added.
    final Object cookiesObject = TransitRendereringHelper.getPropertyObjectFromTransaction( transaction, "Request/Cookies" );
    if( cookiesObject == null ){
      final CustomSectionBuilder section = tpb.addTextSection( "No Cookies", "This transaction has no Cookies.", " center alert alert-info" );
      section.setShowHeader( false );
      return;
    }

    List<Map<String,String>> cookiesList;
    // The cast is unchecked: elements are used as maps of String to String without inspection.
    if( cookiesObject instanceof List ){
      cookiesList = (List<Map<String,String>>) cookiesObject;
    } else if( cookiesObject instanceof String ){
      // Raw cookie header: parse "name=value" pairs separated by ';'
      cookiesList = new ArrayList<Map<String,String>>();
      // Splitting with a limit of 2 keeps later '=' signs in the value. For example, "a=1; t=x=y;
      // b" gives a with value 1, t with value "x=y", and b with an empty value.
      String[] split = ( (String) cookiesObject ).split( ";" );
      for( String s : split ){
        final HashMap<String,String> cookie = new HashMap<String,String>();
        cookiesList.add( cookie );
        String[] nameAndValue = s.split( "=", 2 );
        if( nameAndValue.length >= 1 ){
          cookie.put( "Name", nameAndValue[0].trim() );
          if( nameAndValue.length >= 2 ){
            cookie.put( "Value", nameAndValue[1].trim() );
          } else {
            cookie.put( "Value", "" );
          }
          // Version, MaxAge and Secure get empty strings here, while Comment, Domain and Path stay
          // absent, so map lookups for those return null.
          cookie.put( "Version", "" );
          cookie.put( "MaxAge", "" );
          cookie.put( "Secure", "" );
        }
      }
    } else {
      // Any other property type is treated like having no cookies and falls through to the notice
      // below.
      cookiesList = Collections.emptyList();
    }

    if( cookiesList.size() == 0 ){
      final CustomSectionBuilder section = tpb.addTextSection( "No Cookies", "This transaction has no Cookies.", " center alert alert-info" );
      section.setShowHeader( false );
      return;
    }

    final ColumnSection cs = new ColumnSection( "columns", "" );
    cs.setShowHeader( false );
    tpb.addSection( cs );

    // Alternates placement: the first cookie goes left, the second right, the third left, and so
    // on.
    boolean left = true;

    for( Map<String,String> cookie : cookiesList ){

      final TableSectionBuilder cookiesTable = new TableSectionBuilder( new TableSection( htmlEscape( cookie.get( "Name" ) ) + "_id", htmlEscape( cookie.get( "Name" ) ) ) );
      // Both header labels are null, from a fresh String[2]; the columns are weighted 30 and 70.
      cookiesTable.setHeaders( new String[2], new double[] { 30, 70 } );

      if( left ){
        cs.addLeftSection( cookiesTable.getSection() );
      } else {
        cs.addRightSection( cookiesTable.getSection() );
      }

      left = !left;

      String name = cookie.get( "Name" );

      TransitRendereringHelper.addRow( cookiesTable, htmlEscape( obfuscator.obfuscate( name, cookie.get( "Value" ) ) ), "Value" );
      TransitRendereringHelper.addRow( cookiesTable, htmlEscape( obfuscator.obfuscate( name, cookie.get( "Comment" ) ) ), "Comment" );
      TransitRendereringHelper.addRow( cookiesTable, htmlEscape( obfuscator.obfuscate( name, cookie.get( "Domain" ) ) ), "Domain" );
      TransitRendereringHelper.addRow( cookiesTable, htmlEscape( obfuscator.obfuscate( name, String.valueOf( cookie.get( "MaxAge" ) ) ) ), "MaxAge" );
      TransitRendereringHelper.addRow( cookiesTable, htmlEscape( obfuscator.obfuscate( name, cookie.get( "Path" ) ) ), "Path" );
      // The same String.valueOf conversion applies to Version and, on the next row, Secure.
      TransitRendereringHelper
        .addRow( cookiesTable, htmlEscape( obfuscator.obfuscate( name, String.valueOf( cookie.get( "Version" ) ) ) ), "Version" );
      TransitRendereringHelper
        .addRow( cookiesTable, htmlEscape( obfuscator.obfuscate( name, String.valueOf( cookie.get( "Secure" ) ) ) ), "Secure" );
    }
  }
}
