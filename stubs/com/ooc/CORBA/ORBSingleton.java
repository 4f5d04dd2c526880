// Stand-in for a commercial ORB that no registry serves: hands on to openjdk-orb's singleton ORB.
package com.ooc.CORBA;

public class ORBSingleton extends com.sun.corba.se.impl.orb.ORBSingleton { }
