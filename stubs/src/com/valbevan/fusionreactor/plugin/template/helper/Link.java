// Stand-in for the host's API: links to the host UI's commands.
package com.valbevan.fusionreactor.plugin.template.helper;

public final class Link {

	private Link() {
	}

	public static String reactorCommand(String command) {
		return reactorCommand(command, "");
	}

	/** The command's path, with the parameters (each given as "&name=value") as its query. */
	public static String reactorCommand(String command, String parameters) {
		return "/" + command + (parameters.isEmpty() ? "" : "?" + parameters.substring(parameters.startsWith("&") ? 1 : 0));
	}

	public static String reactorCommandHref(String command, String parameters, String text, String className) {
		return "<a href='" + reactorCommand(command, parameters) + "' class='" + className + "'>" + text + "</a>";
	}
}
