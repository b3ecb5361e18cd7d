/*
 * Starts the stand-ins for the Five9 Admin web service and the Velocify ClientService on localhost.
 * Arguments: FIVE9_PORT VELOCIFY_PORT VELOCIFY_USER VELOCIFY_PASSWORD "TITLE,TITLE,..." "DISPOSITION,..."
 */
package com.syratec.integrations.stubs;

import java.util.Arrays;
import java.util.List;

public class StandIns {

	public static void main(String[] args) throws Exception {
		List<String> titles = Arrays.asList(args[4].split(",", -1));
		List<String> dispositions = args.length > 5 ? Arrays.asList(args[5].split(",")) : List.of();
		Five9AdminStandIn.start(Integer.parseInt(args[0]), dispositions);
		VelocifyStandIn.start(Integer.parseInt(args[1]), args[2], args[3], titles);
		System.out.println("Five9 stand-in: http://localhost:" + args[0] + Five9AdminStandIn.PATH + "?wsdl");
		System.out.println("Velocify stand-in: http://localhost:" + args[1] + VelocifyStandIn.PATH);
	}

}
