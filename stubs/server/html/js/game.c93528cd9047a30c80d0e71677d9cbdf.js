console.log("level 1");
