window.chartLocalization = { valuePrefix: "Value: " };
