// Stand-in for the host's API: a part of the page model that can give its content as JSON.
package com.valbevan.fusionreactor.plugin.template.json;

import java.util.Map;

public interface IJson {

	Map toJson();
}
