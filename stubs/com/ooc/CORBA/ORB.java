// Stand-in for a commercial ORB that no registry serves: hands on to openjdk-orb's ORB.
package com.ooc.CORBA;

public class ORB extends com.sun.corba.se.impl.orb.ORBImpl { }
